/*
 * Checks that Qid.of gives equal values from a version uuid and number and from their dash-joined
 * text, and that it rejects text without a dash.
 */
package nl.miderel.bimworks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class QidTest {

    @Test
    void ofParsesVersionAndOidAndRefusesTextWithoutDash() throws Exception {
        UUID vid = UUID.randomUUID();
        assertEquals(Qid.of(vid, 42), Qid.of(vid + "-42"));
        assertThrows(InvalidQidException.class, () -> Qid.of("42"));
    }
}
