/*
 * Copies, serializes and restores JavaBeans through the java.beans XML persistence format,
 * entirely in memory byte arrays. clone encodes the bean and decodes it straight back into a new
 * object, while asXML and fromXML do the two halves separately.
 */
package de.sollezo.dcemodel;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeanCloner<E> {

    private static final Logger logger = LogManager.getLogger(BeanCloner.class);
    
    public E clone(E aJavaBean)
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XMLEncoder enc = new XMLEncoder(os);
        enc.writeObject(aJavaBean);
        // Closing the encoder flushes its output and writes the closing tags, so the bytes must be
        // read only after this.
        enc.close();

        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
        XMLDecoder dec = new XMLDecoder(is);    
        return (E) dec.readObject();
    }
    
    public String asXML(E aJavaBean)
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XMLEncoder enc = new XMLEncoder(os);
        enc.writeObject(aJavaBean);
        enc.close();
        // Both toString here and getBytes in fromXML use the platform default charset, so the two
        // halves match within one JVM.
        return os.toString();
    }
    
    public E fromXML(String xml)
    {        
        ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes());
        XMLDecoder dec = new XMLDecoder(is);
        return (E) dec.readObject();
    }
}
