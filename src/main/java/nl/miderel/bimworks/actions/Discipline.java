package nl.miderel.bimworks.actions;

/**
 * Building disciplines a query can select. The constants are lowercase, since BimQuery.of
 * lowercases the text before the lookup.
 */
public enum Discipline {
    architecture,
    structural,
    mechanical,
    electrical,
    plumbing
}
