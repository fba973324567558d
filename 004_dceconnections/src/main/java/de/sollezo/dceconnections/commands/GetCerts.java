/*
 * Requests the certificate list and builds a Certificate from each pipe-separated line with at
 * least nine fields: serial, fingerprint, subject, email, organization, issuer, numeric key usage
 * and two validity timestamps. Shorter lines and the end marker are skipped.
 */
package de.sollezo.dceconnections.commands;

import de.sollezo.dcemodel.Certificate;
import de.sollezo.dcemodel.CertificateType;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetCerts extends AbstractCommand {

	private static final Logger logger = LogManager.getLogger(GetCerts.class);

	private List<Certificate> certs = new LinkedList<Certificate>();

	public List<Certificate> getCertificates() {
		return certs;
	}

	@Override
	public String getServerCommand() {
		return P.GETCERTS;
	}

	@Override
	protected void extractDataFromServerResponse(List<String> response) {
		if(response.size()<3){
			logger.warn("Strange Server response: " + response);
		}
		// The status line and one header line are removed from the caller's list before parsing.
		response.remove(0);
		if (!response.isEmpty()) {
			response.remove(0);
		}
		for(String line:response){
			if( line.contains(P.CERTIFICATE_LIST_END)){
				continue;
			}
			String[] tokens = line.split("\\|");
			if(tokens.length < 9){
				logger.error("unable to decode log message, line=" + line 
						+ "\n response:" + response
						+ " known end line=" + P.EVENT_LOG_END);
				continue;
			}
			Certificate cert = new Certificate();
			try{
			cert.setSerial(tokens[0]);
			cert.setFingerprint(tokens[1]);
			cert.setSubject(tokens[2]);
			cert.setEmail(tokens[3]);
			cert.setOrganization(tokens[4]);
			cert.setIssuer(tokens[5]); 
			cert.setKeyusage(Integer.parseInt(tokens[6]));
			cert.setNotbefore(parseDate(tokens[7]));
			cert.setNotafter(parseDate(tokens[8]));
			// A tenth field of "1" means QUALIFIED and any other value means ADVANCED; split drops
			// an empty trailing field, so such a line has nine fields and gets UNKOWN.
			if(tokens.length >=10){
				if(tokens[9].equalsIgnoreCase("1")){
					cert.setQualified(CertificateType.QUALIFIED);
				}else{
					cert.setQualified(CertificateType.ADVANCED);					
				}
			}else {
				cert.setQualified(CertificateType.UNKOWN);					
			}
			certs.add(cert);			
			}catch(NumberFormatException ex){
				logger.warn("Strange line from server: " + line );
			}
		}
	}

}
