/*
 * Tests the PGP streaming classes against Bouncy Castle, which builds the inputs and parses the
 * outputs. `setUp` signs a fixed block of random data twice with one RSA key. The enveloping tests
 * load those signatures into `TElPGPSignature` and wrap `DATA` with `TElPGPEnvelopingStream`, and
 * Bouncy Castle then reads the result back. The entity tests feed packets built by Bouncy Castle
 * into `TElPGPEntityStream`. `pump` drives every stream through its read, write and finish
 * callbacks. `DATA`, `key` and `sigs` are shared static state, so `setUp` must run before any
 * test.
 */
package ObnoRix.PGP;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TestPKI;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.bcpg.sig.SignatureExpirationTime;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PGPTest
{
	/**
	 * 150000 bytes is more than any chunk `pump` is given, so each stream needs several reads:
	 * with chunk 30000 it takes five.
	 */
	static final byte[] DATA = new byte[150000];
	/**
	 * Serves as both the key's creation time and the literal packet timestamp. PGP stores whole
	 * seconds, and this millisecond value is a multiple of 1000, so it compares equal after a
	 * round trip.
	 */
	static final Date TIME = new Date(1700000000000L);
	static PGPKeyPair key;
	/**
	 * Index 0 holds the SHA-256 signature and index 1 the SHA-1 one; the tests compare them in
	 * this order.
	 */
	static PGPSignature[] sigs = new PGPSignature[2];

	@BeforeAll
	static void setUp() throws Exception
	{
		// A fixed seed makes the data, and so the signatures, the same on every run.
		new java.util.Random(1).nextBytes(DATA);
		// Wraps the RSA key from TestPKI as a version 4 PGP key pair created at `TIME`.
		key = new JcaPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.RSA_GENERAL, TestPKI.key(), TIME);
		int[] hashes = {HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA1};
		for (int i = 0; i < 2; i++)
		{
			// Both signatures come from the same key and cover all of `DATA` as a binary document;
			// only the hash algorithm differs.
			PGPSignatureGenerator g = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, hashes[i]), key.getPublicKey());
			g.init(PGPSignature.BINARY_DOCUMENT, key.getPrivateKey());
			g.update(DATA);
			sigs[i] = g.generate();
		}
	}

	/** Starts the stream and pumps it with dataAvailable, input given in chunks; returns the output. */
	static byte[] pump(TElPGPStream s, byte[] input, int chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Single-element arrays let the lambdas below update the position and the finished flag.
		int[] pos = {0};
		boolean[] done = {false};
		s.setOnRead(new TSBPGPReadEvent((Sender, UserData, Buffer, MaxSize, Written, Last) -> {
			// Each read hands over the smallest of the buffer room, the chunk size and the bytes
			// left. For example, 150000 bytes in chunks of 70000 arrive as 70000, 70000 and 10000.
			Written[0] = Math.min(Math.min(MaxSize, chunk), input.length - pos[0]);
			System.arraycopy(input, pos[0], Buffer[0], 0, Written[0]);
			pos[0] += Written[0];
			// `Last` becomes true on the read that delivers the final bytes, not on a later empty
			// read.
			Last.Value = pos[0] == input.length;
		}));
		s.setOnWrite(new TSBPGPWriteEvent((Sender, UserData, Buffer, Index, Size) -> out.write(Buffer, Index, Size)));
		s.setOnFinish(new TNotifyEvent(Sender -> done[0] = true));
		s.start();
		for (int i = 0; !done[0]; i++)
		{
			// The cap of 100 calls makes a stream that never raises `OnFinish` fail the test
			// rather than hang it.
			assertTrue(i < 100, "stream does not finish");
			s.dataAvailable();
		}
		return out.toByteArray();
	}

	static TElPGPSignature loadSignature(byte[] packet)
	{
		TElPGPSignature s = new TElPGPSignature();
		s.load(TestPKI.stream(packet), null);
		return s;
	}

	@Test
	void envelopingStreamWritesSignaturesThenLiteralInNewFormat() throws Exception
	{
		TElPGPEnvelopingStream s = new TElPGPEnvelopingStream();
		s.setFilename("data.bin");
		s.setTimestamp(TIME);
		for (PGPSignature sig : sigs)
			s.addSignature(loadSignature(sig.getEncoded()));
		byte[] out = pump(s, DATA, 30000);

		PGPObjectFactory f = new PGPObjectFactory(out, new BcKeyFingerprintCalculator());
		// The signature packets must come before the literal packet.
		PGPSignatureList list = (PGPSignatureList) f.nextObject();
		assertEquals(2, list.size());
		for (int i = 0; i < 2; i++)
			assertArrayEquals(sigs[i].getEncoded(), list.get(i).getEncoded());
		// The output starts with the two signatures byte for byte, as checked above, so the
		// literal packet starts right after their combined length.
		int literalAt = sigs[0].getEncoded().length + sigs[1].getEncoded().length;
		// 0xC0 with tag 11 is the new-format header byte of a literal data packet.
		assertEquals(0xC0 | 11, out[literalAt] & 0xff, "new-format literal packet");
		PGPLiteralData ld = (PGPLiteralData) f.nextObject();
		assertEquals("data.bin", ld.getFileName());
		assertEquals(TIME, ld.getModificationTime());
		assertEquals(PGPLiteralData.BINARY, ld.getFormat());
		assertArrayEquals(DATA, ld.getInputStream().readAllBytes());
		// Nothing may follow the literal packet.
		assertNull(f.nextObject());
	}

	@Test
	void envelopingStreamWithOnePassSignaturesInOldFormat() throws Exception
	{
		TElPGPEnvelopingStream s = new TElPGPEnvelopingStream();
		s.setUseOldPackets(true);
		s.setUseOnePassSignatures(true);
		s.setTextMode(true);
		s.setTimestamp(TIME);
		for (PGPSignature sig : sigs)
			s.addSignature(loadSignature(sig.getEncoded()));
		// A chunk of 70000 gives three reads: 70000, 70000 and 10000.
		byte[] out = pump(s, DATA, 70000);

		PGPObjectFactory f = new PGPObjectFactory(out, new BcKeyFingerprintCalculator());
		PGPOnePassSignatureList ops = (PGPOnePassSignatureList) f.nextObject();
		assertEquals(2, ops.size());
		assertFalse(ops.get(0).isContaining(), "another one-pass packet follows");
		assertTrue(ops.get(1).isContaining(), "the last one before the data");
		int literalAt = ops.get(0).getEncoded().length + ops.get(1).getEncoded().length;
		// An old-format header is 0x80 with the tag shifted left by two; the mask drops the two
		// length-type bits.
		assertEquals(0x80 | (11 << 2), out[literalAt] & 0xfc, "old-format literal packet");
		// Length type 3 is the indeterminate length, so the stream has to write a definite length.
		assertNotEquals(3, out[literalAt] & 3, "definite length");
		PGPLiteralData ld = (PGPLiteralData) f.nextObject();
		// No filename was set, and the stream is expected to write `_CONSOLE` instead.
		assertEquals("_CONSOLE", ld.getFileName());
		assertEquals(PGPLiteralData.TEXT, ld.getFormat());
		byte[] data = ld.getInputStream().readAllBytes();
		assertArrayEquals(DATA, data);
		PGPSignatureList list = (PGPSignatureList) f.nextObject();
		// the one-pass packets nest: the first read belongs to the last signature
		for (int i = 0; i < 2; i++)
		{
			ops.get(i).init(new JcaPGPContentVerifierBuilderProvider(), key.getPublicKey());
			ops.get(i).update(data);
			assertTrue(ops.get(i).verify(list.get(1 - i)));
		}
	}

	@Test
	void entityStreamDecodesLiteralPacket() throws Exception
	{
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		// Opening the generator with a 512-byte buffer makes Bouncy Castle write the body in
		// partial-length chunks, so the entity stream has to join them.
		try (java.io.OutputStream o = new PGPLiteralDataGenerator().open(packet, PGPLiteralData.TEXT, "a.txt", TIME, new byte[512]))
		{
			o.write(DATA);
		}
		// Tag 11 asks the stream for a literal data packet.
		TElPGPEntityStream s = new TElPGPEntityStream((byte) 11);
		byte[] out = pump(s, packet.toByteArray(), 40000);
		TElPGPLiteral lit = (TElPGPLiteral) s.getEntity();
		assertArrayEquals(DATA, out);
		assertEquals("a.txt", lit.getFilename());
		assertEquals(TIME, lit.getTimestamp());
		assertTrue(lit.getTextMode());
		// The processed length counts the whole packet, headers included, not just the data
		// delivered.
		assertEquals(packet.size(), s.getProcessedLength());
	}

	@Test
	void entityStreamDecodesSignaturePacketAndRefusesOtherPackets() throws Exception
	{
		byte[] packet = sigs[0].getEncoded();
		// Tag 2 is a signature packet, which produces no output data. The entity it builds must
		// save back to exactly the input bytes.
		TElPGPEntityStream s = new TElPGPEntityStream((byte) 2);
		assertEquals(0, pump(s, packet, 100).length);
		TElMemoryStream ms = new TElMemoryStream();
		((TElPGPSignature) s.getEntity()).saveToStream(ms);
		assertArrayEquals(packet, TestPKI.bytes(ms));

		// A signature packet given to a stream expecting tag 11 must raise the exception.
		assertThrows(EElPGPException.class, () -> pump(new TElPGPEntityStream((byte) 11), packet, 100));
		// Tag 60 yields no entity: `getEntity` is null before pumping, and the stream finishes
		// without writing anything.
		TElPGPEntityStream none = new TElPGPEntityStream((byte) 60);
		assertNull(none.getEntity());
		assertEquals(0, pump(none, packet, 100).length, "no entity: finishes at once");
	}

	@Test
	void expirationTimeSubpacketCodesFourBytesBigEndian()
	{
		TElPGPExpirationTimeSignatureSubpacket p = new TElPGPExpirationTimeSignatureSubpacket();
		// Bouncy Castle codes the value as four big-endian bytes. With the high bit set, the int
		// literal 0xF0000001 is negative, so the sign bit must also come through.
		byte[] wire = new SignatureExpirationTime(false, 0xF0000001L).getData();
		p.loadFromBuffer(wire, wire.length);
		assertEquals(0xF0000001, p.getExpirationTime());

		int[] size = {0};
		// A null buffer makes the call report only the needed size, which must be 4.
		p.saveToBuffer(new byte[][] {null}, size);
		assertEquals(4, size[0]);
		byte[][] buf = {new byte[4]};
		p.saveToBuffer(buf, size);
		assertArrayEquals(wire, buf[0]);

		// Lengths 3 and 5 must both be rejected; only exactly four bytes are valid.
		for (int n : new int[] {3, 5})
			assertThrows(EElPGPInvalidSignatureSubpacketException.class, () -> p.loadFromBuffer(new byte[n], n));
	}
}
