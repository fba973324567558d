/*
 * Loads German message properties from one of two relative file paths into a single static
 * Properties object and returns it. The first path is used when that file exists; otherwise the
 * source-tree path is tried. Both paths resolve against the process working directory.
 */
package de.sollezo.dce.webapp;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InitProperties {
	
	private static final Logger log = LogManager.getLogger(InitProperties.class);
			
	/**
	 * Because it is static, every InitProperties instance shares it. Each init call loads into the
	 * same object, and keys read again overwrite earlier values.
	 */
	static private final Properties prop = new Properties();
	
	public Properties init(){
		
		try {
			
			File f = new File("data/tmp/webinf/WEB-INF/classes/messages_de.properties");
			if(f.getAbsoluteFile().exists()){
				log.debug("trying to open property file: " + f.getAbsoluteFile());
				try (FileInputStream in = new FileInputStream(f.getAbsoluteFile())) {
					prop.load(in);
				}
			}else{
				f = new File("src/main/resources/messages_de.properties");
				log.debug("trying to open property file: " + f.getAbsoluteFile());
				try (FileInputStream in = new FileInputStream(f.getAbsoluteFile())) {
					prop.load(in);
				}
			}
		} catch (Exception ex) {
			// Any failure, such as the fallback file being absent, is logged together with the
			// working directory. The properties loaded so far are still returned, and they may be
			// empty.
			log.error("current path: " + new File("").getAbsolutePath());
			log.error("error while trying to open property file: " + ex.getMessage());
		}
		return prop;
	}
}
