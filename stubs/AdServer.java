// Stand-in for the ad service: a small HTTP proxy on this machine that answers the game's ad requests,
// not the real service (see the README).
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ad service, for runs and tests on this machine; not the real service.
 * The game reaches it as Java's HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
 * so every GET the ad code makes arrives here, whatever its address. A GET for the image
 * (a path ending in .png) gets a small PNG made here; any other GET is an ad request and gets
 * a reply in the form DialogHelper.run reads: a client id (a new one unless the request sends
 * cid=), status OK, the image address, a link and a text.
 *
 * Run: java stubs/AdServer.java [port, default 8519]
 */
public class AdServer {
    // The image tag as the ad code spells it, in the same byte form.
    static final String IMAGE_TAG = new String(new byte[] {60, 116, 110, 115, 58, 73, 109, 97, 103, 101, 62});
    static int nextClient = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8519;
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("ad stand-in on port " + port);
        while (true) {
            try (Socket socket = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                String request = in.readLine();
                for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
                    // the headers are not needed
                }
                String target = request == null ? "" : request.split(" ")[1];
                byte[] body;
                String type;
                if (target.endsWith(".png")) {
                    body = image();
                    type = "image/png";
                } else {
                    int at = target.indexOf("cid=");
                    String client = at >= 0 ? target.substring(at + 4).split("&")[0] : "" + nextClient++;
                    System.out.println("ad request, client " + client + (at >= 0 ? " (sent)" : " (new)"));
                    String link = "http://localhost:" + port + "/offer";
                    body = ("<tns:Response Error=\"OK\"><tns:Client Id=\"" + client + "\"/><tns:Ad>" + IMAGE_TAG
                            + "http://localhost:" + port + "/ad.png<tns:URL>" + link + "</tns:URL><tns:Text>Ad for client "
                            + client + "</tns:Text></tns:Ad></tns:Response>").getBytes("ISO-8859-1");
                    type = "text/xml";
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(body);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** A 64 x 32 banner: a coloured box with a frame. */
    static byte[] image() throws Exception {
        BufferedImage banner = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = banner.createGraphics();
        g.setColor(new Color(40, 90, 160));
        g.fillRect(0, 0, 64, 32);
        g.setColor(Color.WHITE);
        g.drawRect(2, 2, 59, 27);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(banner, "png", png);
        return png.toByteArray();
    }
}
