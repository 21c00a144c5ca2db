/*
 * Backs a JTable with the pictures added to it, in the order they were added. Each added picture
 * gets this model as an observer, so its state changes repaint only its own row. Column 0 shows
 * the file name. Every other column shows the status message, or the state name when that message
 * is empty.
 */
package nv;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Table of loaded pictures: file name, then state or status message. Rows follow their pictures'
 * state changes.
 *
 */
public class ProcessedFileTableModel extends AbstractTableModel implements Observer
{

    private String[] columnNames;
    private List<ProcessedImage> images = new ArrayList<ProcessedImage>();

    public ProcessedFileTableModel(String[] columnNames)
    {
        this.columnNames = columnNames;
    }

    public void addProcessedImage(ProcessedImage processedImage)
    {
        images.add(processedImage);
        processedImage.addObserver(this);
        // Only the new last row is announced: adding a third picture fires rows 2 to 2.
        fireTableRowsInserted(images.size() - 1, images.size() - 1);
    }

    public void clear()
    {
        images.clear();
        fireTableDataChanged();
    }

    public ProcessedImage getImageAt(int row)
    {
        return images.get(row);
    }

    public int getRowCount()
    {
        return images.size();
    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public String getColumnName(int column)
    {
        return columnNames[column];
    }

    public Object getValueAt(int row, int column)
    {
        ProcessedImage image = images.get(row);
        // Every column other than 0 returns the same value, whatever columnNames holds.
        if (column == 0)
            return image.getImagePath().getName();
        // An empty message, as after success, shows the state, such as "Processed". A failed run
        // shows its reason instead.
        if (image.getProcessingStatusMessage().isEmpty())
            return image.getState().toString();
        return image.getProcessingStatusMessage();
    }

    /**
     * Called from upload threads, so the row update is fired on the event thread.
     */
    public void update(Observable o, Object arg)
    {
        // indexOf compares with equals, which ProcessedImage does not override, so the row is
        // found by identity. A picture no longer in the list gives -1. The row is computed on the
        // notifying thread, before the event-thread hop.
        final int row = images.indexOf(o);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Table listeners, and so the JTable's repaint, then run on the event thread.
                fireTableRowsUpdated(row, row);
            }
        });
    }
}
