/*
 * Identifies one object within one version by pairing a version UUID with an integer object id.
 * Instances come only from the static of factories. toString writes the vid-oid text that
 * of(String) parses back, and equals, hashCode and compareTo all use both parts.
 */
package nl.miderel.bimworks.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Qid implements Comparable<Qid> {

    private final UUID vid;
    private final int oid;

    private Qid(UUID vid, int oid) {
        this.vid = vid;
        this.oid = oid;
    }

    public UUID getVersionId() {
        return vid;
    }

    public int getOid() {
        return oid;
    }

    @Override
    public String toString() {
        return vid + "-" + oid;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + oid;
        result = prime * result + ((vid == null) ? 0 : vid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Qid other = (Qid) obj;
        if (oid != other.oid) {
            return false;
        }
        if (vid == null) {
            if (other.vid != null) {
                return false;
            }
        } else if (!vid.equals(other.vid)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Qid o) {
        // Sorts by version UUID first and then by object id, so the ids of one version stay
        // together.
        int cVid = vid.compareTo(o.vid);
        if (cVid == 0) {
            return Integer.compare(oid, o.oid);
        }
        return cVid;
    }

    public static Qid of(String text) throws InvalidQidException {
        if (!text.contains("-")) {
            throw new InvalidQidException("QID does not contain a \"-\"");
        }
        // Splits at the last hyphen because the UUID text has hyphens of its own; text ending in
        // -42 gives oid 42 and parses everything before that hyphen as the UUID. A malformed UUID
        // or a non-numeric tail throws IllegalArgumentException or NumberFormatException rather
        // than InvalidQidException.
        return new Qid(UUID.fromString(text.substring(0, text.lastIndexOf("-"))),
                Integer.parseInt(text.substring(text.lastIndexOf("-") + 1)));
    }

    public static Qid of(UUID vid, int oid) {
        return new Qid(vid, oid);
    }

    public static Collection<Qid> of(UUID vid, Set<Integer> oids) {
        List<Qid> result = new ArrayList<Qid>();
        for (Integer oid : oids) {
            result.add(of(vid, oid.intValue()));
        }
        return result;
    }

}
