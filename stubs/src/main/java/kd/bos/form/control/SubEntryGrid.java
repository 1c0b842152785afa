// Stand-in for the host platform's sub-entry grid (kd.bos): an entry grid showing the rows under its parent entry's current row.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
