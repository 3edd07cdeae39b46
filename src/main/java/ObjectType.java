public final class ObjectType {
	
	public byte flag;
	public byte group;
	public byte[] frames;
	public int duration;
	public int cooldown;
	public int radius, range;
	public boolean done;
	
	/**
	 * Types 1 to 9 set frames, group, radius, range and duration. Any other value leaves those as
	 * they were, but still sets flag, done and cooldown.
	 */
	public final void setType(byte type) {
		switch(type) {
		case 1:
			frames = new byte[1];
			frames[0] = 1;
			group = 3;
			radius = 115;
			range = 195;
			duration = 250;
			break;
		case 2:	
			frames = new byte[2];
			frames[0] = 5;
			frames[1] = 2;
			group = 1;
			radius = 141;
			range = 171;
			duration = 100;
			break;
		case 3:
			frames = new byte[2];
			frames[0] = 4;
			frames[1] = 3;
			group = 2;
			radius = 73;
			range = 174;
			duration = 150;
			break;
		case 4:
			frames = new byte[1];
			frames[0] = 6;
			group = 3;
			radius = 53;
			range = 219;			
			duration = 200;	
			break;
		case 5:
			frames = new byte[2];
			frames[0] = 7;
			frames[1] = 8;
			group = 2;
			radius = 37;
			range = 248;
			duration = 150;
			break;
		case 6:
			frames = new byte[2];
			frames[0] = 9;
			frames[1] = 10;
			group = 2;
			radius = 30;
			range = 193;
			duration = 150;
			break;
		case 7:
			frames = new byte[1];
			frames[0] = 11;
			group = 3;
			radius = 141;
			range = 259;
			duration = 220;
			break;
		case 8:
			frames = new byte[2];
			frames[0] = 15;
			frames[1] = 13;			
			group = 4;
			radius = 103;
			range = 241;
			duration = 150;
			break;
		case 9:
			frames = new byte[2];
			frames[0] = 12;
			frames[1] = 14;
			group = 4;
			radius = 164;
			range = 228;
			duration = 130;
			break;
		}
		// flag is 0 for types 1, 4 and 7, and 1 otherwise.
		if (type % 3 != 1)
			flag = 1;
		else
			flag = 0;
		
		done = false;
		// The cooldown starts full, equal to the duration.
		cooldown = duration;
		
	}

}
