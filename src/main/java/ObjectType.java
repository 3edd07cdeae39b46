public final class ObjectType {
	
	public byte cityType;
	public byte mapId;
	public byte[] foes;
	public int maxHp;
	public int hp;
	public int x, y;
	public boolean done;
	
	/**
	 * Types 1 to 9 set foes, mapId, x, y and maxHp. Any other value leaves those as they were, but
	 * still sets cityType, done and hp.
	 */
	public final void setType(byte type) {
		switch(type) {
		case 1:
			foes = new byte[1];
			foes[0] = 1;
			mapId = 3;
			x = 115;
			y = 195;
			maxHp = 250;
			break;
		case 2:	
			foes = new byte[2];
			foes[0] = 5;
			foes[1] = 2;
			mapId = 1;
			x = 141;
			y = 171;
			maxHp = 100;
			break;
		case 3:
			foes = new byte[2];
			foes[0] = 4;
			foes[1] = 3;
			mapId = 2;
			x = 73;
			y = 174;
			maxHp = 150;
			break;
		case 4:
			foes = new byte[1];
			foes[0] = 6;
			mapId = 3;
			x = 53;
			y = 219;			
			maxHp = 200;	
			break;
		case 5:
			foes = new byte[2];
			foes[0] = 7;
			foes[1] = 8;
			mapId = 2;
			x = 37;
			y = 248;
			maxHp = 150;
			break;
		case 6:
			foes = new byte[2];
			foes[0] = 9;
			foes[1] = 10;
			mapId = 2;
			x = 30;
			y = 193;
			maxHp = 150;
			break;
		case 7:
			foes = new byte[1];
			foes[0] = 11;
			mapId = 3;
			x = 141;
			y = 259;
			maxHp = 220;
			break;
		case 8:
			foes = new byte[2];
			foes[0] = 15;
			foes[1] = 13;			
			mapId = 4;
			x = 103;
			y = 241;
			maxHp = 150;
			break;
		case 9:
			foes = new byte[2];
			foes[0] = 12;
			foes[1] = 14;
			mapId = 4;
			x = 164;
			y = 228;
			maxHp = 130;
			break;
		}
		// cityType is 0 for types 1, 4 and 7, and 1 otherwise.
		if (type % 3 != 1)
			cityType = 1;
		else
			cityType = 0;
		
		done = false;
		// hp starts full, at maxHp.
		hp = maxHp;
		
	}

}
