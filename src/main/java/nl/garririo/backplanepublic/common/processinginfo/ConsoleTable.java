/*
 * Collects rows of string cells and renders them either as a fixed-width text table or as a bare
 * HTML table. Each call to add stores the row and widens the per-column maximum widths, so column
 * widths always reflect every row added so far. The alignments set per column are only read when
 * toString runs, so the order of add and setAlignment calls does not matter. Rows may have
 * different lengths, and each is rendered with only its own cells.
 */
package nl.garririo.backplanepublic.common.processinginfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsoleTable
{

  private final List<String[]>     rows;

  /**
   * Contains the maximum size for a cell per column index
   */
  private final List<Integer>      maxSizes;

  /**
   * Columns with no entry here render as LEFT.
   */
  private final Map<Integer, Alignment> alignment;

  public ConsoleTable()
  {
    super();
    rows = new ArrayList<String[]>();
    maxSizes = new ArrayList<Integer>();
    alignment = new HashMap<Integer, Alignment>();
  }

  /**
   * The row array is stored as passed, not copied, and a null cell fails at cell.length() after
   * the row has already been stored.
   */
  public void add(String... cells)
  {
    rows.add(cells);
    for (int i = 0; i < cells.length; i++)
    {
      String cell = cells[i];
      // Widths grow one column at a time, so a row longer than any before adds zero-width entries
      // that are then raised to the cell length.
      if (i >= maxSizes.size())
      {
        maxSizes.add(0);
      }
      int size = cell.length();
      if (maxSizes.get(i) < size)
      {
        maxSizes.set(i, size);
      }
    }
  }

  @Override
  public String toString()
  {
    int totalSize = 0;
    for (Integer integer : maxSizes)
    {
      // Each column takes its widest cell plus one trailing space, e.g. widths 15, 7 and 4 give a
      // rule of 16 + 8 + 5 = 29 dashes.
      totalSize += integer + 1;
    }

    StringBuilder result = new StringBuilder();
    for (int i = 0; i < totalSize; i++)
    {
      result.append("-");
    }
    result.append("\n");

    for (String[] row : rows)
    {
      for (int i = 0; i < row.length; i++)
      {
        String cell = row[i];
        int size = maxSizes.get(i);
        Alignment cellAlignment = Alignment.LEFT;
        if (alignment.containsKey(i))
        {
          cellAlignment = alignment.get(i);
        }
        if (cellAlignment == Alignment.RIGHT)
        {
          for (int j = 0; j < size - cell.length(); j++)
          {
            result.append(" ");
          }
          result.append(cell).append(" ");
        }
        else if (cellAlignment == Alignment.LEFT)
        {
          result.append(cell).append(" ");
          for (int j = 0; j < size - cell.length(); j++)
          {
            result.append(" ");
          }
        }
        else if (cellAlignment == Alignment.CENTER)
        {
          // Centering puts the odd spare space on the right, e.g. width 7 and "van" give 2 spaces
          // before and 7 - 3 - 2 + 1 = 3 after, so every cell still takes width + 1 characters.
          int left = (size - cell.length()) / 2;
          result.append(" ".repeat(left)).append(cell).append(" ".repeat(size - cell.length() - left + 1));
        }

      }

      result.append("\n");
    }
    for (int i = 0; i < totalSize; i++)
    {
      result.append("-");
    }
    result.append("\n");

    return result.toString();
  }

  /**
   * Give opening table tags also 
   * @return
   */
  public String toHtml()
  {

    StringBuilder result = new StringBuilder();

    result.append("<table>\n");
    result.append("<tbody>\n");

    for (String[] row : rows)
    {
      result.append("<tr>\n");
      for (int i = 0; i < row.length; i++)
      {
        // Column widths and alignments are not used here; each cell becomes one td element on the
        // row's line.
        result.append("<td>" + row[i] + "</td>");
      }
      result.append("</tr>\n");
    }

    result.append("\n");
    result.append("</tbody>\n");
    result.append("</table>\n");

    return result.toString();

  }

  public static void main(String[] args)
  {
    ConsoleTable table = new ConsoleTable();

    table.add("Anna", "van", "Berg");
    table.add("HEEEEEEEEL lang", "verhaal", "");
    System.out.println(table.toString());

  }

  public void setAlignment(int column, Alignment align)
  {
    alignment.put(column, align);
  }

}
