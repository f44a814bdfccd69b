package com.fenvetra.eclipse.MEET.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
	
	   /**
	    * The stream is always closed, even when reading fails. The bytes are decoded with the
	    * platform default charset.
	    */
	   public static String getInputStreamAsString(InputStream stream) throws IOException {
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        byte[] temp = new byte[8096];
	        int read = 0;
	        try {
	            // A read of 0 bytes keeps the loop going. Only -1 ends it.
	            while ((read = stream.read(temp)) > -1) {
	                bos.write(temp, 0, read);
	            }
	        } finally {
	            stream.close();
	        }
	        return bos.toString();
	    }

	/** Returns true if the given system ID is one of the
	 * J/Link system IDs of this machine.
	 */
	public static boolean isSystemID(String system) {
		String[] sysID = com.fenvetra.jlink.Utils.getSystemID();
		for (int i = 0; i < sysID.length; i++) {
			if (sysID[i].equals(system))
				return true;
		}
		return false;
	}

}
