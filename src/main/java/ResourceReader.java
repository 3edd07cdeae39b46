/*
 * Reads entries from a packed resource file. The file holds a header (one skipped byte, the entry
 * count, a type byte, a key byte, and the start and end of the byte range to adjust), then per
 * entry a 32-char name, a size and an absolute position, then the entry data. open reads the
 * header and table into fields and returns the stream, readEntry pulls named entries from it, and
 * close clears the fields and closes it; they share state and are called in that order. loadEntry
 * does the same for one entry with locals only, and readText and readLine read UTF-8 text
 * resources.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
	private int entryCount;
	private byte encoding; // 0: none, 1: subtract key, 2: add key
	private byte key;
	private int decryptStart;
	private int decryptEnd;
	/**
	 * Names are trimmed before comparing, so padding at either end is ignored.
	 */
	private char[][] names;
	private int[] sizes;
	/**
	 * Offsets are counted from the start of the file.
	 */
	private long[] positions;
	/**
	 * Offset in the file where the stream now stands; readEntry moves it past each entry it reads.
	 */
	private long dataPosition;

	public final DataInputStream open(String filename) {
	    DataInputStream ins = null;
	    
	    ins = new DataInputStream(GameCanvas.openResource(getClass(), filename));
	    try {
	    	
	    	// unused header byte
	    	ins.readByte();
	        
	    	// filescount
	    	entryCount = ins.readInt();
	        
	    	// encoding type
	    	encoding = ins.readByte();	
	       
	    	// encoding key
	    	key = ins.readByte();  
	        
	        // encode start
	    	decryptStart = ins.readInt();
	        
	    	// encode end
	        decryptEnd = ins.readInt();
	
	        names = new char[entryCount][32];
	        sizes = new int[entryCount];
	        positions = new long[entryCount];
	        
	        
	        for (int i = 0; i < entryCount; i++) {
	            for (int j = 0; j < names[i].length; j++) {
	                names[i][j] = ins.readChar();
	            }
	            sizes[i] = ins.readInt();
	            positions[i] = ins.readLong();
	        }
	        // size of the header and the entry table
	        dataPosition = (int)(1 + 4 + 1 + 1 + 4 + 4) + entryCount * (32 * 2 + 4 + 8);
	    	} catch (java.lang.Exception ex) {
		        // On a read error the trace is printed and the stream is still returned, with the
		        // fields holding whatever was read.
		        ex.printStackTrace();
		}
	    return ins;
	}
	
	/**
	 * With entryCount at 0, readEntry matches no name and returns null until open runs again.
	 */
	public final void close(DataInputStream is)
	{
		      entryCount = 0;
		      encoding = 0;
		      key = 0;
		      names = null;
		      sizes = null;
		      positions = null;
		      dataPosition = 0L;
	    try {
	        is.close();
	    }
	    	catch(IOException ex) {
	        ex.printStackTrace();
	    }
	}
	
	
	/**
	 * Finds entryname in the table read by open, skips forward to its position, reads its bytes
	 * and adjusts them by the key. Returns null if no name matches or if an exception occurs
	 * before the array is created.
	 */
	public final byte[] readEntry(DataInputStream is, String entryname) {
	    int entrypos = -1;
	    
	    byte[] stream = (byte[]) null;
	    try
	    {
	    	 for (int i = 0; i < entryCount; i++) {
	    	        String n = new String(names[i]);
	    	       
	    	      
	    	        n = n.trim();
	    	  
	    	        if (n.equals(entryname))
	    	        {
	    	            entrypos = i;
	    	            break;
	    	        }
	    	    } 
	    	   if (entrypos != -1) {
	    	        // The stream only moves forward, so entries must be requested in ascending
	    	        // order of position. The skip covers the gap from dataPosition, which is then
	    	        // moved to the end of this entry.
	    	        is.skipBytes((int)(positions[entrypos] - dataPosition));
	    	        stream = new byte[sizes[entrypos]];
	    	        is.readFully(stream, 0, sizes[entrypos]);
	    	        dataPosition = positions[entrypos] + (long)sizes[entrypos];
	    	        
	    	        if (encoding != 0)
	    	        {
	    	        	int start, end;
	    	            start = decryptStart;
	    	            end = decryptEnd;
	    	            // The range is clamped to the array, so a start below 0 becomes 0 and an
	    	            // end past the length becomes the length. If start is not below end, no
	    	            // byte changes.
	    	            if (start < 0) {
	    	                start = 0;
	    	            }
	    	            if (end > stream.length) {
	    	                end = stream.length;
	    	            }
		    	        for (int i = start; i < end; i++) {
	    	                switch (encoding) {
	    	                    case 1:
	    	                        // Byte arithmetic wraps, so with key 10 a stored 5 becomes -5
	    	                        // under type 1. Any type other than 1 or 2 leaves the bytes as
	    	                        // they are.
	    	                        stream[i] -= key;
	    	                        break;
	    	                    case 2:
	    	                        stream[i] += key;
	    	                        break;
	    	                }
	    	            }
	    	        }
	    	 } 
	    }catch (java.lang.Exception ex) 
	    {
	        ex.printStackTrace();
	    }
	    return stream;
	}
	
	/**
	 * Opens, reads and closes the file in one call and keeps the header and table in locals. The
	 * fields used by open and readEntry are left unchanged.
	 */
	public final byte[] loadEntry(String filename,String entryname)
	{
	    DataInputStream ins = null;
	    
	    ins = new DataInputStream(GameCanvas.openResource(getClass(), filename));
	    
	    int entrypos = -1;
	    
	    byte[] stream = (byte[]) null;
	    
	    try {
	    	
	    	// unused header byte
	    	ins.readByte();
	        
	    	// filescount
	    	int countts = ins.readInt();
	        
	    	// encoding type
	    	byte typ = ins.readByte();	
	       
	    	// encoding key
	    	byte key = ins.readByte();  
	    	
	        // encode start
	    	int decryptStart = ins.readInt();
	    	
	    	// encode end
	        int decryptEnd = ins.readInt();
	
	        
	        char[][] names2 = new char[countts][32];
	        int[] sizes2;
	        sizes2 = new int[countts];
	        
	        long positions2[];
	        positions2 = new long[countts];
	        
	        
	        for (int i = 0; i < countts; i++) {
	            for (int j = 0; j < names2[i].length; j++) {
	                names2[i][j] = ins.readChar();
	            }
	            sizes2[i] = ins.readInt();
	            positions2[i] = ins.readLong();
	        }
		    
	        long dataPos = (int)(1 + 4 + 1 + 1 + 4 + 4) + countts * (32 * 2 + 4 + 8);
	        
		    for (int i = 0; i < countts; i++) {
	    	        String n = new String(names2[i]);
	    	        n = n.trim();
	    	        if (n.equals(entryname))
	    	        {
	    	            entrypos = i;
	    	            break;
	    	        }
	    	    } //for 
	    	    if (entrypos != -1) {
	    	        // A fresh stream stands just after the table at dataPos, so this skip reaches
	    	        // the entry's absolute position.
	    	        ins.skipBytes((int)(positions2[entrypos] - dataPos));
	    	        stream = new byte[sizes2[entrypos]];
	    	        ins.readFully(stream, 0, sizes2[entrypos]);
	    	        
	    	        if (typ != 0)
	    	        {
	    	            int start, end;
	    	            start = decryptStart;
	    	            end = decryptEnd;
	    	            
	    	            if (start < 0) {
	    	                start = 0;
	    	            }
	    	            if (end > stream.length) {
	    	                end = stream.length;
	    	            }
	    	            
	    	            for (int i = start; i < end; i++) {
	    	                switch (typ) {
	    	                    case 1:
	    	                        stream[i] -= key;
	    	                        break;
	    	                    case 2:
	    	                        stream[i] += key;
	    	                        break;
	    	                } //swich
	    	            }	    	            
	    	        } //if type
	    	   }       	                              
	    } catch (java.lang.Exception ex) 
	    {
	        // Errors are printed and the stream is still closed, so the result may be null or a
	        // partly filled array.
	        ex.printStackTrace();
	    }
	    try {
	        ins.close();
	    } catch (IOException ex) {
	        ex.printStackTrace();
	    }
	    return stream;
	}
	
	/**
	 * Reads the whole resource in 255-byte chunks and decodes it as UTF-8. A missing resource or
	 * an IOException gives an empty string.
	 */
	public final String readText(String filename)
	{
		    byte buf[] = new byte[255];
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    String words = "";
		    int readdata = 0;
		    
		    InputStream is = null;
		    
		    is = 
		    GameCanvas.openResource(getClass(), filename);
		    
		    try
		    { 	
		    	
	    	    if (is != null)
	    	    {
		        	while ((readdata = is.read(buf, 0, buf.length)) > 0) 
		            {
		                baos.write(buf, 0, readdata);
		            }	
		        	
		    	    byte[] data = baos.toByteArray();
		        	is.close();
		        	return new String(data,"UTF-8");  
	    	    }	    	   
	    	}
	    	catch(IOException ex) {
	    		ex.printStackTrace();		
	    	}
	    
			return words;	
	}

	/**
	 * Returns line l of a UTF-8 text resource, counting from 0, trimmed. It returns an empty
	 * string if the resource is missing, the file ends before that line, or an IOException occurs.
	 */
	public final String readLine(String filename, int l)
	{
	    String words = "";
	    boolean eof = false;
	    int n = 0;
	    InputStream is = null;
	    
	    is = GameCanvas.openResource(getClass(), filename);
	    byte[] data = new byte[255];
	    int newLines = 0;
	    int chars = 0;
	    try
	    {
	        if (is != null)
	        {
	            if (l != 0) {
	                // skip the first l lines
	                while (!eof)
	                {                   
	                    if ((n = is.read()) == -1)
	                    {           
	                        eof = true;
	                    } else if ((byte) n == '\n')
	                    {
	                        newLines++;
	                    }             
	                    // Stops right after the l-th newline, so the next read is the first byte
	                    // of line l; with l at 2, two newlines are passed.
	                    if (newLines == l) {
	                        eof = true;
	                    }
	                }
	                eof = false;
	                chars = 0;
	                while (!eof)
	                {
	                    if ((n = is.read()) == -1)
	                    {           
	                        eof = true;
	                    } else if ((byte) n == '\n')
	                    {
	                        eof = true;     
	                    } else
	                    {
	                        data[chars] = (byte) n;
	                        chars++;
	                    }
	                }
	            } else
	            {           
	                while (!eof)
	                {
	                    if ((n = is.read()) == -1)
	                    {           
	                        eof = true;
	                    } else if ((byte) n == '\n')
	                    {
	                        eof = true;     
	                    } else
	                    {
	                        data[chars] = (byte) n;
	                        chars++;
	                    }
	                }
	            }   
	            // The whole buffer is decoded, and trim drops the zero bytes left after the line
	            // as well as a carriage return or spaces.
	            words = new String(data, "UTF-8").trim();     
	            is.close();
	        } 
	    } catch (IOException ex) {
	        ex.printStackTrace();
	    }   
	    return words;	
	}
}
