/*
 * Builds a throwaway root and a leaf it signs, then asks validateForSSL about the leaf before and
 * after the root is placed in a PKCS#12 file named by the javax.net.ssl.trustStore properties.
 * Those properties apply to the whole process, so the test saves their old values and puts them
 * back in a finally block, where the temp file is also deleted.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.jupiter.api.Test;

/** validateForSSL: host names, self-signed certificates, and chains to a root the JDK trusts. */
class CertificateValidatorTest
{
	static TSBCertificateValidity validate(TElX509Certificate Cert, String Host, String IP, Date At)
	{
		TElX509CertificateValidatorResult r = new TElX509CertificateValidatorResult();
		// Runs the server-role check and returns only the validity verdict left in the result
		// object.
		new TElX509CertificateValidator().validateForSSL(Cert, Host, IP, TSBHostRole.hrServer, null, true, At, true, r);
		return r.Validity;
	}

	static void restore(String Name, String Value)
	{
		// System.setProperty rejects a null value, so a property that was unset before is cleared
		// instead.
		if (Value == null)
			System.clearProperty(Name);
		else
			System.setProperty(Name, Value);
	}

	@Test
	void serverCertificateMustNameTheHostAndChainToATrustedRoot() throws Exception
	{
		KeyPair caKey = TestPKI.key(), leafKey = TestPKI.key();
		X509CertificateHolder ca = TestPKI.cert("CN=Test Root", caKey, "CN=Test Root", caKey);
		// The leaf's subjectAltName holds a one-label wildcard DNS name and the loopback IP
		// address.
		TElX509Certificate leaf = TestPKI.el(TestPKI.cert("CN=server", leafKey, "CN=Test Root", caKey, new Extension(Extension.subjectAlternativeName,
			false, new GeneralNames(new GeneralName[] {new GeneralName(GeneralName.dNSName, "*.example.test"),
				new GeneralName(GeneralName.iPAddress, "127.0.0.1")}).getEncoded())));
		Date now = new Date();
		// The root is not trusted yet, so even a name the leaf covers gives cvInvalid.
		assertEquals(TSBCertificateValidity.cvInvalid, validate(leaf, "a.example.test", "", now));
		// The root on its own is reported as self-signed rather than invalid.
		assertEquals(TSBCertificateValidity.cvSelfSigned, validate(TestPKI.el(ca), "Test Root", "", now));
		File f = TestPKI.trustStore(ca);
		String oldStore = System.getProperty("javax.net.ssl.trustStore"), oldPassword = System.getProperty("javax.net.ssl.trustStorePassword");
		try
		{
			System.setProperty("javax.net.ssl.trustStore", f.getPath());
			// The password must match the one TestPKI.trustStore stores the file with.
			System.setProperty("javax.net.ssl.trustStorePassword", "pw");
			assertEquals(TSBCertificateValidity.cvOk, validate(leaf, "a.example.test", "", now));
			assertEquals(TSBCertificateValidity.cvOk, validate(leaf, "localhost", "127.0.0.1", now));
			assertEquals(TSBCertificateValidity.cvInvalid, validate(leaf, "a.b.example.test", "10.0.0.1", now));
			// TestPKI.cert makes the leaf valid for about an hour, so a time two hours (7200000
			// ms) ahead is past its end.
			assertEquals(TSBCertificateValidity.cvInvalid, validate(leaf, "a.example.test", "", new Date(now.getTime() + 7200000)));
		}
		finally
		{
			restore("javax.net.ssl.trustStore", oldStore);
			restore("javax.net.ssl.trustStorePassword", oldPassword);
			f.delete();
		}
	}
}
