/*
 * Each kind of CMPMessage is encoded in both the RFC 2510 and the draft framing, read back through
 * CMPMessage.getInstance, and compared by message type, version and raw data. Decoded messages are
 * also checked for content: the PKIMessage type, the error category and the poll check time. Two
 * malformed five-byte frames must raise the length and type exceptions.
 */
package com.lordara.pkix.cmp.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lordara.pkix.cmp.PKIMessage;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The RFC 2510 TCP framing and its draft version 10.
 */
public class CMPMessageTest {

	@Test
	public void everyMessageRoundTripsInBothFramings() throws Exception {
		PKIMessage pkiconf = new PKIMessage();
		// A PKIMessage with content type 19 and no body is the smallest one the test can frame;
		// the same 19 is read back at the end.
		pkiconf.setContent(19, null);
		CMPMessage[] msgs = { new PkiReq(pkiconf), new PkiRep(pkiconf), new PollReq(5), new PollRep(5, 60), new FinRep(),
			new ErrMsgRep(ErrMsgRep.SERVER_ERROR, (byte) 1, new byte[] { 9 }, "failed") };
		int[] versions = { CMPMessage.VERSION_RFC2510, CMPMessage.VERSION_PKIX_DRAFT };
		for (int v = 0; v < versions.length; v++) {
			for (int i = 0; i < msgs.length; i++) {
				// setVersion changes the shared message objects, so after the loops every message
				// stays in VERSION_PKIX_DRAFT, and the checks below decode that framing.
				msgs[i].setVersion(versions[v]);
				byte[] frame = msgs[i].getEncoded();
				CMPMessage back = CMPMessage.getInstance(new ByteArrayInputStream(frame));
				assertEquals(msgs[i].getMessageType(), back.getMessageType());
				assertEquals(versions[v], back.getVersion());
				assertArrayEquals(msgs[i].getRawData(), back.getRawData());
			}
		}
		assertEquals(19, ((PkiRep) CMPMessage.getInstance(new ByteArrayInputStream(msgs[1].getEncoded())))
			.getPKIMessage().getContentType());
		ErrMsgRep err = (ErrMsgRep) CMPMessage.getInstance(new ByteArrayInputStream(msgs[5].getEncoded()));
		assertEquals(ErrMsgRep.SERVER_ERROR, err.getErrorCategory());
		assertEquals(60, ((PollRep) CMPMessage.getInstance(new ByteArrayInputStream(msgs[3].getEncoded()))).getCheckTime());
	}

	@Test(expected = InvalidMessageLengthException.class)
	public void lengthOverTheLimitIsRejected() throws Exception {
		// The first four bytes give a length of 0x8000 (32768), which getInstance must refuse with
		// InvalidMessageLengthException.
		CMPMessage.getInstance(new ByteArrayInputStream(new byte[] { 0, 0, (byte) 0x80, 0, 0 }));
	}

	@Test(expected = InvalidMessageTypeException.class)
	public void unknownTypeIsRejected() throws Exception {
		// A frame of length 1 whose type byte is PARTIAL_MSG_REP must be refused as an unknown
		// type, even though a constant exists for it.
		CMPMessage.getInstance(new ByteArrayInputStream(new byte[] { 0, 0, 0, 1, CMPMessage.PARTIAL_MSG_REP }));
	}
}
