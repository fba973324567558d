/*
 * Subclasses SSLContextImpl to publish the supported cipher suites of its socket factory through a
 * public method, while all three SSLParameters overrides throw UnsupportedOperationException.
 */
package sun.security.ssl;

import javax.net.ssl.SSLParameters;

public class DummySSLContextImpl extends SSLContextImpl {

  
   public String[] getSupportedCipherSuites(){
      // Reads the list from the inherited engine socket factory, not from the parameter methods
      // below, which throw.
      return super.engineGetSocketFactory().getSupportedCipherSuites();
   }

    @Override
    SSLParameters getDefaultServerSSLParams() {
       throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    SSLParameters getDefaultClientSSLParams() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    SSLParameters getSupportedSSLParams() {
        throw new UnsupportedOperationException("Not supported yet."); 
    }
}
