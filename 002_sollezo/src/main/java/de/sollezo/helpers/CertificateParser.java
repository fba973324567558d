/*
 * Reads single name attributes from an X.509 certificate's subject or issuer distinguished name,
 * and renders its subject alternative names as one string. Every named getter calls parse with a
 * Who value that picks subject or issuer, and an attribute type such as CN or O. parse turns the
 * DN's string form into an LdapName and returns the value of the first RDN whose type matches. A
 * missing or unparsable name is logged, and the lookup returns an empty string.
 */
package de.sollezo.helpers;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CertificateParser {

	private static final Logger log = LogManager.getLogger(CertificateParser.class);

	/**
	 * Selects which distinguished name parse reads: the certificate's issuer or its subject.
	 */
	enum Who {
		issuer, subject
	}

	private static String parse(X509Certificate cert, Who who, String value) {
		String result = "";
		String buffer = "";
		if (who == Who.issuer) {
			buffer = cert.getIssuerDN().toString();
		} else {
			buffer = cert.getSubjectDN().toString();
		}
		try {
			LdapName ln = new LdapName(buffer);
			Iterator<Rdn> iterator = ln.getRdns().iterator();
			Rdn rdn;
			// Walks the RDNs until one's type equals value, ignoring case. LdapName lists RDNs
			// rightmost first, so when a type such as OU repeats, the rightmost one in the DN
			// string wins. If no RDN matches, the empty result is returned.
			do {
				if (!iterator.hasNext()) {
					return result;
				}
				rdn = iterator.next();
			} while (!rdn.getType().equalsIgnoreCase(value));
			result = rdn.getValue().toString();

		} catch (InvalidNameException ex) {
			log.error("Could not parse common name of certificate");
		}

		return result;
	}

	public static String getCommonName(X509Certificate cert) {
		return parse(cert, Who.subject, "CN");
	}

	public static String getOrganizationName(X509Certificate cert) {
		return parse(cert, Who.subject, "O");
	}

	public static String getCountryName(X509Certificate cert) {
		return parse(cert, Who.subject, "C");
	}

	public static String getStateName(X509Certificate cert) {
		return parse(cert, Who.subject, "ST");
	}

	public static String getOrganizationUnitName(X509Certificate cert) {
		return parse(cert, Who.subject, "OU");
	}

	public static String getEmailAddress(X509Certificate cert) {
		return parse(cert, Who.subject, "EMAILADDRESS");
	}

	public static String getIssuerCommonName(X509Certificate cert) {
		return parse(cert, Who.issuer, "CN");
	}

	public static String getIssuerOrganization(X509Certificate cert) {
		return parse(cert, Who.issuer, "O");
	}

	public static String getIssuerCountryName(X509Certificate cert) {
		return parse(cert, Who.issuer, "C");
	}

	public static String getAlternativeNames(X509Certificate cert) {
		String result = "";

		try {
			if (cert.getSubjectAlternativeNames() != null) {
				for (List list : cert.getSubjectAlternativeNames()) {

					// Each entry is a list holding an Integer name type, mapped here to a label,
					// and the value; an unknown type adds only the value.
					switch ((Integer) list.get(0)) {
					case 0:
						result += "OTHERNAME=";
						break;
					case 1: 
						result += "RFC822NAME=";
						break;
					case 2:
						result += "DNSNAME=";
						break;
					case 3:
						result += "X400ADDRESS=";
						break;
					case 4:
						result += "DIRECTORYNAME=";
						break;
					case 5:
						result += "EDIPARTYNAME=";
						break;
					case 6:
						result += "UNIFORMRESOURCEIDENTIFIER=";
						break;
					case 7:
						result += "IPADDRESS=";
						break;
					case 8:
						result += "REGISTEREDID=";
						break;
					default:
						break;
					}

					result += list.get(1) + ", ";

				}
			}
		} catch (CertificateParsingException ex) {
			log.error("Could not parse suject alternative names of certificate");
		}

		// Drops the trailing ", " left by the loop, so a DNS name and an IP address give
		// "DNSNAME=x, IPADDRESS=y".
		if (StringUtils.isNotEmpty(result)) {
			result = result.substring(0, result.length() - 2);
		}

		return result;
	}

}
