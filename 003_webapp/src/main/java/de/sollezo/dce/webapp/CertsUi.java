/*
 * Wraps a Certificate for display, together with a flag for whether its details are expanded.
 * Equality and hash code depend only on the wrapped certificate, so two wrappers of the same
 * certificate match whatever their showDetail value. EngineControlHelper relies on this to find
 * the entry to toggle.
 */
package de.sollezo.dce.webapp;

import de.sollezo.dceconnections.KeyUsageParser;
import de.sollezo.dcemodel.Certificate;

import java.io.Serializable;

public class CertsUi implements Serializable {

    private Certificate cert;

    public CertsUi(Certificate cert) {
        this.cert = cert;
    }

    public Certificate getCert() {
        return cert;
    }

    public void setCert(Certificate cert) {
        this.cert = cert;
    }
    private boolean showDetail = false;

    public boolean isShowDetail() {
        return showDetail;
    }

    public void setShowDetail(boolean showDetail) {
        this.showDetail = showDetail;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CertsUi other = (CertsUi) obj;
        if (this.cert != other.cert && (this.cert == null || !this.cert.equals(other.cert))) {
            return false;
        }
        return true;
    }

    public String[] getKeyUsages() {
        // A null certificate yields an empty array instead of passing null to KeyUsageParser.
        if (cert == null) {
            return new String[0];
        }
        return KeyUsageParser.getKeyusageDescription(cert.getKeyusage());
    }

    
    @Override
    public int hashCode() {
        int hash = 7;
        // With a null certificate the result is 97 * 7 = 679; otherwise it is 679 plus the
        // certificate's hash code.
        hash = 97 * hash + (this.cert != null ? this.cert.hashCode() : 0);
        return hash;
    }

}
