/*
 * Chooses where ConsoleTable places a cell's text within its padded column width.
 */
package nl.garririo.backplanepublic.common.processinginfo;

public enum Alignment
{
  LEFT, CENTER, RIGHT

}
