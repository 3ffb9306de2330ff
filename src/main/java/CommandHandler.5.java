import javax.microedition.lcdui.CommandListener;

//Part of the command handler: decoders for packed big-endian byte records into the
//GameState tables, sprite placement and the score checksum. Members used here and
//declared in other parts of this class:
//  boolean showScreen(int screen, boolean flag)
//  int readEntry(int at)
//  int getCounter()
public class CommandHandler implements CommandListener {
	protected final String[] labels={null,null,null};
	private boolean active=false;
	String label;
	private boolean ready;
	byte mode=0;
	private byte state=0;
	String caption;
	int step;
	int progress=0;
	boolean changed;
	int index;
	private int tick;
	private int delta;
	private int posX;
	private int posY;
	private int offsetX;
	private int offsetY;
	byte hint;
	byte cursor;
	int focus;
	int position;
	int cellX;
	int cellY;
	int cellW;
	int cellH;
	int rangeStart;
	int rangeEnd;
	int anchor;
	int frame;
	int itemTotal;
	int base;
	long timeMark;
	boolean hasTarget;
	private boolean canUp;
	boolean flagOne;
	private boolean canDown;
	int level;
	boolean alternate;
	int inputType;
	int lastScore;
	int pageStart;
	int pageEnd;
	int pageCount;
	int pageIndex;
	int savedBase;
	private byte phaseType=0;
	byte dataLen;
	byte opCode;
	byte subCode;
	byte statusCode;
	byte errorCode;
	byte retryCount;
	byte attemptCount;
	byte[] data;
	int offset;
	boolean busy3;
	int entryIndex;
	int checksum;
	long id;
	short lowWord;
	short highWord;
	protected String tagOne=null;
	protected String tagTwo=null;

	final boolean placeSprite(byte type, int x, int y, int side, int owner, boolean full) {
		byte[] objs=GameState.game.objectData;
		// each side owns 50 slots; the first free one is taken
		for(byte slot=(byte)(side*50+1); slot<=(side+1)*50; slot++) {
			if(objs[slot+5454]==(byte)0) {
				objs[slot+6363]=(byte)x;
				objs[slot+6464]=(byte)y;
				objs[slot+5252]=(byte)(x+GameState.game.typeInfo[18][type]/2);
				objs[slot+5353]=(byte)(y+GameState.game.typeInfo[19][type]/2);
				objs[slot+6161]=(byte)(objs[slot+6363]+GameState.game.typeInfo[18][type]-1);
				objs[slot+6262]=(byte)(objs[slot+6464]+GameState.game.typeInfo[19][type]);
				objs[slot+5656]=type;
				if(full) {
					objs[slot+5454]=GameState.game.byteTable[GameState.game.tableOffsets[70]+type];
					objs[slot+6060]=(byte)0;
				} else {
					objs[slot+5454]=(byte)((GameState.game.byteTable[GameState.game.tableOffsets[70]+type]&255)/10);
					objs[slot+6060]=(byte)1;
				}
				objs[slot+6565]=(byte)0;
				objs[slot+5959]=(byte)0;
				objs[slot+5757]=(byte)0;
				objs[slot+7070]=(byte)0;
				objs[slot+6868]=(byte)-1;
				objs[slot+6767]=(byte)-1;
				objs[slot+6666]=(byte)owner;
				objs[slot+5858]=(byte)GameState.game.spawnCounter;
				objs[slot+6969]=(byte)-1;
				objs[slot+5555]=(byte)0;
				GameState.game.spawnCounter=(byte)(GameState.game.spawnCounter+1);
				for(int row=y; row<y+GameState.game.typeInfo[19][type]; row++) {
					for(int col=x; col<x+GameState.game.typeInfo[18][type]; col++) {
						GameState.game.grid[row][col]=(byte)(-slot);
					}
				}
				if(full||(side!=GameState.game.localSide)) {
					GameState.game.sideStats[side][1]++;
				}
				if(side==GameState.game.localSide) {
					cursor=(byte)-1;
				}
				if(type==12) {
					objs[slot+6565]=(byte)24;
				}
				GameState.random.select(-slot);
				GameState.random.updateSide(side);
				if((x+GameState.game.typeInfo[18][type]>GameState.random.viewX)&&(y+GameState.game.typeInfo[19][type]>GameState.random.viewY)&&(x<GameState.random.viewX+11)&&(y<GameState.random.viewY+GameState.random.viewRows)) {
					hint=(byte)4;
				}
				return true;
			}
		}
		return false;
	}

	static int computeScore() {
		int first;
		int total=(first=184667+(GameState.game.sideStats[0][4]+GameState.game.sideStats[1][4]<<1))+(GameState.points[0]+GameState.points[1]+GameState.bonus[0]+GameState.bonus[1]<<1);
		for(int i=0; i<2; i++) {
			for(int j=0; j<6; j++) {
				total+=GameState.tallies[i][j]*(j+1);
			}
		}
		return total;
	}

	final void initSlot(int idx) {
		index=idx;
		tick=GameState.game.turn;
		delta=computeScore()-lastScore;
		posX=GameState.game.sideStats[0][4]+734;
		posY=GameState.game.sideStats[1][4]+734;
		offsetX=GameState.points[0];
		offsetY=GameState.points[1];
		if(delta==0) {
			index=-1;
		}
	}

	private static void updateTile(int idx) {
		byte[] objs=GameState.game.objectData;
		if((objs[idx+2929]&96)==0) {
			objs[idx+2929]=(byte)(objs[idx+2929]|32);
			if(((114688>>objs[idx+2323])&1)==0) {
				objs[idx+2828]=(byte)(objs[idx+2828]|128);
				return;
			}
		} else if(objs[idx+1414]==(byte)3) {
			GameState.random.release(idx);
			objs[idx+2929]=(byte)(objs[idx+2929]|32);
			if(((114688>>objs[idx+2323])&1)==0) {
				objs[idx+2828]=(byte)(objs[idx+2828]|128);
				return;
			}
		} else {
			objs[idx+1414]=0;
			objs[idx+2929]=(byte)(objs[idx+2929]&159);
			byte fill=objs[idx+404];
			objs[idx+808]=fill;
			objs[idx+707]=fill;
			if(objs[idx+4545]>(byte)0) {
				objs[idx+1717]=objs[idx+3535];
				objs[idx+1818]=objs[idx+3636];
				objs[idx+4545]=0;
			}
			if(((114688>>objs[idx+2323])&1)!=0) {
				objs[idx+2828]=(byte)(objs[idx+2828]|128);
			}
		}
	}

	private void loadHeader() {
		for(int i=0; i<2; i++) {
			GameState.points[i]=(data[offset+(i<<2)]&255)<<24|(data[offset+(i<<2)+1]&255)<<16|(data[offset+(i<<2)+2]&255)<<8|data[offset+(i<<2)+3]&255;
		}
		progress=0;
		GameState.game.started=true;
		GameState.game.paused=false;
		showScreen(41,true);
		anchor=1;
		frame=0;
		busy3=false;
		GameState.request.reset();
	}

	private void loadLevelList() {
		checksum=(data[offset]&255)<<24|(data[offset+1]&255)<<16|(data[offset+2]&255)<<8|data[offset+3]&255;
		int count=((data[offset+4]&255)<<8)+(data[offset+5]&255);
		if(count>=GameState.titleStarts.length||count>=GameState.nameStarts.length||count>=GameState.descStarts.length||count>GameState.entryIds.length) {
			return;
		}
		int pos=6;
		entryIndex=0;
		for(int n=0; n<count; n++) {
			pos+=readLevel(pos);
			entryIndex++;
		}
		showScreen(GameState.altLayout?29:79,true);
		busy3=false;
	}

	private int readLevel(int at) {
		int start=offset+at;
		GameState.entryIds[entryIndex]=(data[start]&255)<<24| (data[start+1]&255)<<16| (data[start+2]&255)<<8| data[start+3]&255;
		start+=4;
		GameState.entryPrimary[entryIndex]=(byte)data[start++];
		int count=data[start++]&255;
		GameState.titleStarts[entryIndex+1]=GameState.titleStarts[entryIndex];
		for(int i=0; i<count; i++) {
			GameState.titleBytes[GameState.titleStarts[entryIndex+1]++]=(byte)data[start++];
		}
		int count2=data[start++]&255;
		GameState.nameStarts[entryIndex+1]=GameState.nameStarts[entryIndex];
		for(int i=0; i<count2; i++) {
			GameState.nameBytes[GameState.nameStarts[entryIndex+1]++]=(byte)data[start++];
		}
		for(int i=0; i<7; i++) {
			GameState.entryFlags[i][entryIndex]=(byte)data[start++];
		}
		for(int i=0; i<4; i++) {
			GameState.entryTotals[i][entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
			start+=4;
			int count3=data[start++]&255;
			GameState.optionStarts[i][entryIndex+1]=GameState.optionStarts[i][entryIndex];
			for(int j=0; j<count3; j++) {
				GameState.optionBytes[i][GameState.optionStarts[i][entryIndex+1]++]=(byte)data[start++];
			}
		}
		for(int i=0; i<4; i++) {
			GameState.entryCounts[i][entryIndex]=(short)((data[start]&255)<<8| data[start+1]&255);
			start+=2;
		}
		GameState.entryLevel[entryIndex]=(short)((data[start]&255)<<8| data[start+1]&255);
		start+=2;
		GameState.entryType[entryIndex]=(byte)data[start++];
		int count4=data[start++]&255;
		GameState.descStarts[entryIndex+1]=GameState.descStarts[entryIndex];
		for(int i=0; i<count4; i++) {
			GameState.descBytes[GameState.descStarts[entryIndex+1]++]=(byte)data[start++];
		}
		GameState.entryRank[entryIndex]=(byte)data[start++];
		GameState.entryTier[entryIndex]=(byte)data[start++];
		GameState.entryState[entryIndex]=(byte)data[start++];
		return start-(offset+at);
	}

	private void readShorts() {
		for(int i=0; i<7; i++) {
			GameState.settings[i]=(short)(((data[offset+(i<<1)]&255)<<8)+(data[offset+(i<<1)+1]&255));
		}
	}

	private void loadTiles() {
		int size=((data[offset]&255)<<8)+(data[offset+1]&255);
		if(size!=((GameState.game.tableOffsets[74]-GameState.game.tableOffsets[37])+((GameState.game.shortTableOffsets[7]-GameState.game.shortTableOffsets[5])<<1))) {
			return;
		}
		int pos=offset+2;
		for(int i=GameState.game.tableOffsets[37]; i<GameState.game.tableOffsets[74]; i++) {
			GameState.game.byteTable[i]=(byte)data[pos++];
		}
		// the short values are stored low byte first
		for(int i=GameState.game.shortTableOffsets[5]; i<GameState.game.shortTableOffsets[7]; i++) {
			GameState.game.shortTable[i]=(short)(((data[pos+1]&255)<<8)+(data[pos]&255));
			pos+=2;
		}
	}

	private void loadMonsters() {
		checksum=(data[offset]&255)<<24|(data[offset+1]&255)<<16|(data[offset+2]&255)<<8|data[offset+3]&255;
		int count=((data[offset+4]&255)<<8)+(data[offset+5]&255);
		if(count>=GameState.titleStarts.length||count>=GameState.nameStarts.length||count>=GameState.infoStarts.length||count>=GameState.noteStarts.length||count>=GameState.tagStarts.length||count>GameState.entryIds.length) {
			return;
		}
		int pos=6;
		entryIndex=0;
		for(int n=0; n<count; n++) {
			pos+=readMonster(pos);
			entryIndex++;
		}
		phaseType=(byte)3;
		showScreen(((!alternate&&(!flagOne||!canDown))&&(!hasTarget||!canUp))?(savedBase<=0?19:46):106,true);
		busy3=false;
	}

	private int readMonster(int at) {
		int start=offset+at;
		GameState.entryIds[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		GameState.entryType[entryIndex]=(byte)data[start++];
		GameState.entryKind[entryIndex]=(byte)data[start++];
		int count1=data[start++]&255;
		GameState.titleStarts[entryIndex+1]=GameState.titleStarts[entryIndex];
		for(int i=0; i<count1; i++) {
			GameState.titleBytes[GameState.titleStarts[entryIndex+1]++]=(byte)data[start++];
		}
		GameState.entryPrimary[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		GameState.entrySecondary[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		GameState.entryTertiary[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		for(int i=0; i<6; i++) {
			GameState.entryAttributes[i][entryIndex]=(byte)data[start++];
		}
		start+=2;
		for(int i=0; i<3; i++) {
			GameState.entryRanges[i][entryIndex]=(short)(((data[start++]&255)<<8)+(data[start++]&255));
		}
		GameState.entryLimits[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		int count2=data[start++]&255;
		GameState.nameStarts[entryIndex+1]=GameState.nameStarts[entryIndex];
		for(int i=0; i<count2; i++) {
			GameState.nameBytes[GameState.nameStarts[entryIndex+1]++]=(byte)data[start++];
		}
		int count3=data[start++]&255;
		GameState.infoStarts[entryIndex+1]=GameState.infoStarts[entryIndex];
		for(int i=0; i<count3; i++) {
			GameState.infoBytes[GameState.infoStarts[entryIndex+1]++]=(byte)data[start++];
		}
		GameState.entryState[entryIndex]=(byte)data[start++];
		GameState.entryMode[entryIndex]=(byte)data[start++];
		int count4=data[start++]&255;
		GameState.noteStarts[entryIndex+1]=GameState.noteStarts[entryIndex];
		for(int i=0; i<count4; i++) {
			GameState.noteBytes[GameState.noteStarts[entryIndex+1]++]=(byte)data[start++];
		}
		GameState.entryCost[entryIndex]=(short)(((data[start++]&255)<<8)+(data[start++]&255));
		GameState.entryMin[entryIndex]=(short)(data[start++]&255);
		GameState.entryMax[entryIndex]=(short)(data[start++]&255);
		GameState.entryStamp[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		for(int i=0; i<3; i++) {
			GameState.entryCoords[i][entryIndex]=(short)data[start++];
		}
		int count5=data[start++]&255;
		GameState.tagStarts[entryIndex+1]=GameState.tagStarts[entryIndex];
		for(int i=0; i<count5; i++) {
			GameState.tagBytes[GameState.tagStarts[entryIndex+1]++]=(byte)data[start++];
		}
		if(GameState.request.kind==42) {
			showScreen(30,true);
			busy3=false;
		}
		return start-(offset+at);
	}

	private void loadBlocks() {
		int off=offset;
		int key=(data[off]&255)<<24|(data[off+1]&255)<<16|(data[off+2]&255)<<8|data[off+3]&255;
		int which=((key==getCounter())?GameState.game.localSide:GameState.game.localSide^1);
		off+=6;
		int len=12+(data[off++]&255);
		int pos=off+len;
		for(int i=0; i<6; i++) {
			GameState.tallies[which][i]=(byte)data[pos++];
		}
		if(key!=getCounter()) {
			GameState.game.remoteValue=((data[pos++]&255)<<8)+(data[pos]&255);
		}
	}

	private void loadAreas() {
		checksum=(data[offset]&255)<<24|(data[offset+1]&255)<<16|(data[offset+2]&255)<<8|data[offset+3]&255;
		int areaCount=((data[offset+4]&255)<<8)+(data[offset+5]&255);
		if(areaCount>=GameState.nameStarts.length||areaCount>=GameState.tagStarts.length||areaCount>GameState.entryIds.length) {
			return;
		}
		entryIndex=areaCount;
		int start=offset+6;
		for(int k=0; k<entryIndex; k++) {
			GameState.entryIds[k]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
			start+=4;
			int n=data[start++]&255;
			GameState.nameStarts[k+1]=GameState.nameStarts[k];
			for(int j=0; j<n; j++) {
				GameState.nameBytes[GameState.nameStarts[k+1]++]=(byte)data[start++];
			}
			GameState.entryPrimary[k]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
			start+=4;
			GameState.entryOwner[k]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
			start+=4;
			// the first two values are four bytes wide, the last one two
			for(int j=0; j<3; j++) {
				GameState.entryRanges[j][k]=j<2?(((data[start++]&255)<<24)|((data[start++]&255)<<16)|((data[start++]&255)<<8)|(data[start++]&255)):(((data[start++]&255)<<8)+(data[start++]&255));
			}
			GameState.entryMin[k]=(short)((data[start]&255)<<8| data[start+1]&255);
			start+=2;
			GameState.entryMax[k]=(short)((data[start]&255)<<8| data[start+1]&255);
			start+=2;
			GameState.entryStamp[k]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
			start+=4;
			for(int j=0; j<3; j++) {
				GameState.entryCoords[j][k]=(short)((data[start]&255)<<8| data[start+1]&255);
				start+=2;
			}
			int n2=data[start++]&255;
			GameState.tagStarts[k+1]=GameState.tagStarts[k];
			for(int j=0; j<n2; j++) {
				GameState.tagBytes[GameState.tagStarts[k+1]++]=(byte)data[start++];
			}
		}
		phaseType=(byte)1;
		showScreen((flagOne||hasTarget)?107:20,true);
		if(savedBase>0) {
			for(int k=0; k<entryIndex; k++) {
				if(savedBase==GameState.entryIds[k]) {
					focus=k;
					break;
				}
			}
		}
		busy3=false;
	}

	private void loadScene() {
		int off=offset;
		GameState.entryIds[GameState.currentEntry]=(data[off]&255)<<24|(data[off+1]&255)<<16|(data[off+2]&255)<<8|data[off+3]&255;
		off+=4;
		int count=data[off++]&255;
		GameState.nameStarts[GameState.currentEntry+1]=GameState.nameStarts[GameState.currentEntry];
		for(int j=0; j<count; j++) {
			GameState.nameBytes[GameState.nameStarts[GameState.currentEntry+1]++]=(byte)data[off++];
		}
		GameState.entryPrimary[GameState.currentEntry]=(data[off]&255)<<24|(data[off+1]&255)<<16|(data[off+2]&255)<<8|data[off+3]&255;
		off+=4;
		GameState.entryOwner[GameState.currentEntry]=(data[off]&255)<<24|(data[off+1]&255)<<16|(data[off+2]&255)<<8|data[off+3]&255;
		off+=4;
		for(int j=0; j<3; j++) {
			GameState.entryRanges[j][GameState.currentEntry]=j< 2?(((data[off++]&255)<<24)|((data[off++]&255)<<16)|((data[off++]&255)<<8)|(data[off++]&255)):(((data[off++]&255)<<8)+(data[off++]&255));
		}
		int memberLen=data[off++]&255;
		if(memberLen>GameState.members.length) {
			return;
		}
		GameState.memberCount=memberLen;
		for(int j=0; j<GameState.memberCount; j++) {
			GameState.members[j]=(byte)data[off++];
		}
		int itemLen=((data[off++]&255)<<8)+(data[off++]&255);
		if(itemLen>GameState.items.length) {
			return;
		}
		GameState.itemCount=itemLen;
		for(int j=0; j<GameState.itemCount; j++) {
			GameState.items[j]=(byte)data[off++];
		}
		GameState.entryMin[GameState.currentEntry]=(short)((data[off]&255)<<8| data[off+1]&255);
		off+=2;
		GameState.entryMax[GameState.currentEntry]=(short)((data[off]&255)<<8| data[off+1]&255);
		off+=2;
		GameState.entryStamp[GameState.currentEntry]=(data[off]&255)<<24|(data[off+1]&255)<<16|(data[off+2]&255)<<8|data[off+3]&255;
		off+=4;
		for(int j=0; j<3; j++) {
			GameState.entryCoords[j][GameState.currentEntry]=(short)((data[off]&255)<<8| data[off+1]&255);
			off+=2;
		}
		if(phaseType!=(byte)1) {
			phaseType=(byte)2;
		}
		showScreen(((GameState.linked&&(position==1))?44:45),true);
		busy3=false;
	}

	private void loadEvents() {
		checksum=(data[offset]&255)<<24|(data[offset+1]&255)<<16|(data[offset+2]&255)<<8|data[offset+3]&255;
		int count=((data[offset+4]&255)<<8)+(data[offset+5]&255);
		if(count>GameState.entryIds.length) {
			return;
		}
		int pos=6;
		entryIndex=0;
		for(int n=0; n<count; n++) {
			pos+=readEntry(pos);
			entryIndex++;
		}
		if(!(base==14&&(position==48||position==53||position==47))) {
			return;
		}
		if(position==47) {
			showScreen(60,true);
		} else {
			showScreen(53,true);
			focus=cellW;
		}
		busy3=false;
	}
}
