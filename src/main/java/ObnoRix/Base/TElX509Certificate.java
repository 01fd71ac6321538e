package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.freepascal.rtl.TObject;

/** An X.509 certificate (parsed by the JDK), its key material and, when it carries one, its chain. */
public class TElX509Certificate extends TObject
{
	protected byte[] FBinary = new byte[0];
	protected X509Certificate FCert;
	protected TElPublicKeyMaterial FKeyMaterial;
	protected TElX509CertificateChain FChain;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	public TElX509Certificate()
	{
	}

	public TElX509Certificate(TObject Owner)
	{
	}

	/** Loads a DER or PEM certificate. */
	public void loadFromBuffer(byte[] Buffer)
	{
		try
		{
			load((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Buffer)));
		}
		catch (Exception e)
		{
			throw new EObnoRixError("Invalid certificate", e);
		}
	}

	private void load(X509Certificate Cert) throws Exception
	{
		FCert = Cert;
		FBinary = Cert.getEncoded();
		FKeyMaterial = keyMaterial(null);
	}

	/** Key material of this certificate's public key, with Private when given. */
	private TElPublicKeyMaterial keyMaterial(AsymmetricKeyParameter Private)
	{
		try
		{
			return TElPublicKeyMaterial.fromKeys(PublicKeyFactory.createKey(FCert.getPublicKey().getEncoded()), Private);
		}
		catch (java.io.IOException e)
		{
			throw new EObnoRixError("Invalid certificate", e);
		}
	}

	/** Loads a certificate from Size bytes of Buffer at Offset. */
	public void loadFromBuffer(byte[] Buffer, int Offset, int Size)
	{
		loadFromBuffer(java.util.Arrays.copyOfRange(Buffer, Offset, Offset + Size));
	}

	/** Loads a DER, PEM or PKCS#7 (certs-only: its first) certificate from the next Count bytes (0: the rest); none of these forms takes Password. */
	public void loadFromStreamAuto(TElStream Stream, String Password, int Count)
	{
		byte[] buf = new byte[(int) (Count > 0 ? Count : Stream.getLength() - Stream.getPosition())];
		buf = java.util.Arrays.copyOf(buf, Stream.read(buf, 0, buf.length));
		try
		{
			load((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(buf)).iterator().next());
		}
		catch (Exception e)
		{
			throw new EObnoRixError("Invalid certificate", e);
		}
	}

	/** Loads the private key of the certificate (PKCS#8 or PKCS#1/SEC1, DER or PEM). */
	public void loadKeyFromBuffer(byte[] Buffer)
	{
		AsymmetricKeyParameter priv;
		try
		{
			String s = new String(Buffer, StandardCharsets.ISO_8859_1);
			if (s.contains("-----BEGIN"))
			{
				PEMParser p = new PEMParser(new InputStreamReader(new ByteArrayInputStream(Buffer), StandardCharsets.ISO_8859_1));
				Object o = p.readObject();
				while (o != null && !(o instanceof PEMKeyPair) && !(o instanceof PrivateKeyInfo))
					o = p.readObject();
				if (o instanceof PEMKeyPair)
					o = ((PEMKeyPair) o).getPrivateKeyInfo();
				priv = PrivateKeyFactory.createKey((PrivateKeyInfo) o);
			}
			else
			{
				try
				{
					priv = PrivateKeyFactory.createKey(Buffer);
				}
				catch (Exception e)
				{
					try
					{
						RSAPrivateKey k = RSAPrivateKey.getInstance(Buffer);
						priv = new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrime1(),
							k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient());
					}
					catch (Exception e2)
					{
						ECPrivateKey k = ECPrivateKey.getInstance(Buffer);
						priv = PrivateKeyFactory.createKey(new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, k.getParametersObject()), k));
					}
				}
			}
			FKeyMaterial = keyMaterial(priv);
		}
		catch (Exception e)
		{
			throw new EObnoRixError("Invalid private key", e);
		}
	}

	public byte[] getCertificateBinary()
	{
		return FBinary;
	}

	public int getCertificateSize()
	{
		return FBinary.length;
	}

	public X509Certificate getJCACertificate()
	{
		return FCert;
	}

	public TElPublicKeyMaterial getKeyMaterial()
	{
		return FKeyMaterial;
	}

	public boolean getPrivateKeyExists()
	{
		return FKeyMaterial != null && FKeyMaterial.getSecretKey();
	}

	/** Certificate algorithm of the public key (0 RSA, 4 DSA, 6 DH, 21 EC; 32767 unknown). */
	public int getPublicKeyAlgorithm()
	{
		return SBConstants.getCertAlgorithmByOID(SubjectPublicKeyInfo.getInstance(FCert.getPublicKey().getEncoded()).getAlgorithm().getAlgorithm().getId());
	}

	/** Certificate algorithm of the signature (e.g. 8 sha256WithRSA, 18 ecdsa-with-SHA256). */
	public int getSignatureAlgorithm()
	{
		return SBConstants.getCertAlgorithmByOID(FCert.getSigAlgOID());
	}

	public TElX509CertificateChain getChain()
	{
		return FChain;
	}

	public void setChain(TElX509CertificateChain Value)
	{
		FChain = Value;
	}

	public boolean getSelfSigned()
	{
		return isIssuedBy(this);
	}

	/** Whether Issuer's subject is this certificate's issuer and its key verifies the signature. */
	public boolean isIssuedBy(TElX509Certificate Issuer)
	{
		if (!FCert.getIssuerX500Principal().equals(Issuer.FCert.getSubjectX500Principal()))
			return false;
		try
		{
			FCert.verify(Issuer.FCert.getPublicKey());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean isValidAt(Date D)
	{
		return !D.before(FCert.getNotBefore()) && !D.after(FCert.getNotAfter());
	}

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	/** Makes Dest a copy of this certificate (see copy). */
	public void clone(TElX509Certificate Dest, boolean CopyPrivateKey)
	{
		TElX509Certificate c = copy(CopyPrivateKey);
		Dest.FBinary = c.FBinary;
		Dest.FCert = c.FCert;
		Dest.FChain = c.FChain;
		Dest.FKeyMaterial = c.FKeyMaterial;
	}

	/** A copy sharing the parsed certificate; the private key only when asked for. */
	public TElX509Certificate copy(boolean CopyPrivateKey)
	{
		TElX509Certificate r = new TElX509Certificate();
		r.FBinary = FBinary;
		r.FCert = FCert;
		r.FChain = FChain;
		if (CopyPrivateKey || !getPrivateKeyExists())
			r.FKeyMaterial = FKeyMaterial;
		else
			r.FKeyMaterial = keyMaterial(null);
		return r;
	}
}
