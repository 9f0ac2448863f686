/*
 * Gathers paths to ship images and keeps the currently chosen Ship in static state.
 * getPossibleShips reads the running code source as a zip and takes PNG entries under ships. It
 * then scans folders in the working directory and in src whose names contain ship, sandbox or
 * sinking. Every PNG path goes into one shared list, which getShips returns.
 */
package galdalor;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ShipBuffer {
	/**
	 * Never cleared, so each call to getPossibleShips appends the same paths again.
	 */
	private static final List<String> ships = new LinkedList<String>();
	/**
	 * Null until setCurship is called.
	 */
	private static Ship curship = null;
	
	public static void getPossibleShips() throws IOException {
		// A null code source is the only path that reaches the exception at the end.
		CodeSource src = ShipBuffer.class.getProtectionDomain().getCodeSource();
	    if (src != null) {
	      URL jar = src.getLocation();
	      try (ZipInputStream zip = new ZipInputStream(jar.openStream())) {
	        while(true) {
	          ZipEntry e = zip.getNextEntry();
	          if (e == null)
	            break;
	          String name = e.getName();
	          if (name.startsWith("ships") && name.endsWith(".png")) {
	            // For example, ships/a.png is stored as src/ships/a.png.
	            ships.add("src/"+name);
	          }
	        }
	      }
	      File f = new File(".");
	      File[] shipFolders = f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
	          // Folder names match regardless of case, but the .png test is case-sensitive. Only
	          // files directly inside each folder are taken, not files in its subfolders.
	          if(file.isDirectory() && (file.getName().toLowerCase().contains("ship") || file.getName().toLowerCase().contains("sandbox") || file.getName().toLowerCase().contains("sinking")))
	          	return true;
	        	return false;
				}
			});
	      if(shipFolders!=null) {
		      for(File shipFolder:shipFolders) {
						
		    	  File[] shipList = shipFolder.listFiles(new FileFilter() {
						@Override
						public boolean accept(File file) {
		    	          if(file.getName().endsWith(".png"))
		    	        	return true;
		    	          return false;
						}
					});
						
					for(File s: shipList) {
						ships.add(s.getPath());
					}
		      }
	      }
	      // The same folder scan, repeated under src when that directory exists.
	      f = new File("src");
	      if(f.exists()) {
		      shipFolders = f.listFiles(new FileFilter() {
						@Override
						public boolean accept(File file) {
		          if(file.isDirectory() && (file.getName().toLowerCase().contains("ship") || file.getName().toLowerCase().contains("sandbox") || file.getName().toLowerCase().contains("sinking")))
		          	return true;
		        	return false;
						}
					});
		      
		      for(File shipFolder:shipFolders) {
						
		    	  File[] shipList = shipFolder.listFiles(new FileFilter() {
							@Override
							public boolean accept(File file) {
		    	          if(file.getName().endsWith(".png"))
		    	        	return true;
		    	          return false;
							}
						});
						
						for(File s: shipList) {
							ships.add(s.getPath());
						}
		      }
	      }
	      System.out.println(ships);
	    	return;
	    }
	    throw new RuntimeException("failed to load ships");
	}

	public static List<String> getShips() {
		return ships;
	}

	public static Ship getCurship() {
		return curship;
	}

	public static void setCurship(Ship curship) {
		ShipBuffer.curship = curship;
	}
	
}
