package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.SBConstants;
import ObnoRix.XML.EElXMLError;

/** X9: the descriptor map of distinguished-name attributes. */
class TElXMLDescriptorMapTest
{
	static final byte[] ST = SBConstants.SB_CERT_OID_STATE_OR_PROVINCE;

	@Test
	void compatibilityModesFillTheMap()
	{
		TElXMLDescriptorMap map = new TElXMLDescriptorMap();
		assertEquals(TElXMLRDNCompatibilityMode.RFC, map.getCompatibilityMode());
		assertEquals(13, map.getCount());
		assertEquals("ST", map.findDescriptor(ST));
		assertEquals("CN", map.findDescriptor(new byte[]{0x55, 0x04, 0x03}));
		assertArrayEquals(ST, map.findOID("S"));
		assertEquals(-1, map.getOrder(SBConstants.SB_CERT_OID_EMAIL));

		map.setCompatibilityMode(TElXMLRDNCompatibilityMode.Windows);
		assertEquals("S", map.findDescriptor(ST));
		assertEquals(0, map.getOrder(SBConstants.SB_CERT_OID_EMAIL));
		assertEquals(6, map.getOrder(SBConstants.SB_CERT_OID_COUNTRY));
		assertEquals(TElXMLRDNCompatibilityMode.Windows, map.getCompatibilityMode());
	}

	@Test
	void editsMakeTheMapCustom()
	{
		TElXMLDescriptorMap map = new TElXMLDescriptorMap();
		byte[] oid = {0x2b, 0x06, 0x01};
		map.add(oid, "X");
		assertEquals(TElXMLRDNCompatibilityMode.Custom, map.getCompatibilityMode());
		assertEquals("X", map.findDescriptor(oid.clone()));
		assertArrayEquals(oid, map.getOID(13));
		map.setOrder(3, oid);
		map.setOrder(1, ST);
		assertEquals(3, map.getOrder(oid));
		assertEquals(1, map.getOrder(ST));
		map.setOrder(0, oid);
		assertEquals(0, map.getOrder(oid));
		map.clearOID(oid);
		assertEquals("", map.findDescriptor(oid));
		assertEquals(0, map.findOID("X").length);
		assertEquals("Index out of bounds (13).", assertThrows(EElXMLError.class, () -> map.getDescriptor(13)).getMessage());
		map.setCompatibilityMode(TElXMLRDNCompatibilityMode.RFC);
		assertEquals(-1, map.getOrder(ST));
	}
}
