/*
 * Starts the real main window with an application ID and key, then finds its components by walking
 * the window tree. Clicks and events are posted onto the event thread from the test thread. Before
 * asserting, each test polls or flushes that queue. start sets the shared fields frame and table
 * and must be called first in each test. The @After hook disposes every window, so the next test's
 * waitFor only sees its own window.
 */
package nv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the main window as a user does: buttons, file choosers, table rows and keys.
 *
 */
public class NVisoGuiMainFrameTest
{

    /**
     * A fresh folder for each test, so pictures() can create a folder named "pictures" in every
     * test without a clash.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private NVisoGuiMainFrame frame;
    private JTable table;

    @After
    public void closeWindow() throws Exception
    {
        // Disposal runs on the event thread, after any events still queued.
        onEdt(new Runnable()
        {
            public void run()
            {
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
    }

    @Test
    public void startShowsCredentialsWithProcessAndExportDisabled() throws Exception
    {
        start("APP_ID", "APP_KEY");
        List<String> fields = new ArrayList<String>();
        for (JTextField field : all(frame, JTextField.class))
            fields.add(field.getText());
        // The two text fields hold the command-line arguments, in that order.
        assertEquals("[APP_ID, APP_KEY]", fields.toString());
        assertFalse(button("Process").isEnabled());
        assertFalse(button("Export").isEnabled());
        assertNotNull(frame.getIconImage());
    }

    @Test
    public void selectFolderLoadsOnlyPictures() throws Exception
    {
        start("APP_ID", "APP_KEY");
        File empty = temp.newFolder("empty");
        selectFolder(empty);
        assertEquals("Files loaded : 0", filesLoaded());
        assertFalse(button("Process").isEnabled());

        selectFolder(pictures());
        // Twelve rows: eleven photos plus red.png. notes.txt is not loaded.
        assertEquals(12, table.getRowCount());
        assertEquals("Files loaded : 12", filesLoaded());
        assertTrue(button("Process").isEnabled());
        assertTrue(button("Export").isEnabled());

        // A second folder replaces the first one's rows.
        selectFolder(empty);
        assertEquals(0, table.getRowCount());
        assertFalse(button("Process").isEnabled());
    }

    @Test
    public void clickAndArrowKeysPreviewPictureAndEmotions() throws Exception
    {
        start("APP_ID", "APP_KEY");
        selectFolder(pictures());
        // Processing first means the emotion panel has results to show once a row is selected.
        process();
        final int red = row("red.png");
        final Rectangle cell = table.getCellRect(red, 0, true);
        onEdt(new Runnable()
        {
            public void run()
            {
                // Presses two pixels inside the first cell of red.png's row, which selects that
                // row.
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
            }
        });
        // red.png is entirely red, so a scaled preview of it contains pure red pixels.
        assertTrue(pictureShows(Color.RED));
        assertTrue(emotions().contains("red.png"));
        // A picture of one colour makes the client's findFaces return no face, so the panel prints
        // "No face found".
        assertTrue(emotions().contains("No face found"));

        // Picks a neighbouring row that exists: down from row 0, otherwise up. Any neighbour is a
        // two-colour photo.
        final int key = red == 0 ? KeyEvent.VK_DOWN : KeyEvent.VK_UP;
        onEdt(new Runnable()
        {
            public void run()
            {
                table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
                table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
            }
        });
        assertFalse(pictureShows(Color.RED));
        // The neighbour has one face, so emotion lines appear.
        assertTrue(emotions().contains("happiness : "));
    }

    @Test
    public void processFindsFacesInEveryPicturePastTheFirstBlock() throws Exception
    {
        start("APP_ID", "APP_KEY");
        selectFolder(pictures());
        process();
        for (int i = 0; i < table.getRowCount(); i++)
        {
            ProcessedImage image = ((ProcessedFileTableModel) table.getModel()).getImageAt(i);
            assertEquals("Processed", table.getValueAt(i, 1));
            // Every photo has two colours and gets one face. red.png gets none.
            assertEquals(image.getImagePath().getName().equals("red.png") ? 0 : 1, image.getFaces().size());
        }
    }

    @Test
    public void refusedRunEndsEveryRowProcessedWithItsReason() throws Exception
    {
        start("APP_ID", "APP_KEY");
        selectFolder(pictures());
        process();
        onEdt(new Runnable()
        {
            public void run()
            {
                // Clears the second text field before a second run.
                all(frame, JTextField.class).get(1).setText("");
            }
        });
        process();
        for (int i = 0; i < table.getRowCount(); i++)
            assertEquals("Invalid application ID or key", table.getValueAt(i, 1));
    }

    @Test
    public void exportWritesHeaderOnceAndRefusesOtherNames() throws Exception
    {
        start("APP_ID", "APP_KEY");
        selectFolder(pictures());
        process();
        File csv = new File(temp.getRoot(), "results.csv");
        export(csv);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("File,Date,Frame ID,Anger,Disgust,Fear,Happiness,Neutral,Sadness,Surprise,No face found,Error", lines.get(0));
        // Thirteen lines: the header plus one row per picture.
        assertEquals(13, lines.size());
        for (String line : lines.subList(1, 13))
        {
            // The limit -1 keeps trailing empty cells, so an empty last column still counts toward
            // the twelve cells.
            String[] cells = line.split(",", -1);
            assertEquals(12, cells.length);
            if (cells[0].equals("red.png"))
                assertEquals("NaN 1", cells[3] + " " + cells[10]);
            else
                assertEquals("0", cells[10]);
        }

        export(csv);
        lines = Files.readAllLines(csv.toPath());
        assertEquals(25, lines.size());
        assertEquals(lines.get(1).split(",")[0], lines.get(13).split(",")[0]);

        File txt = new File(temp.getRoot(), "results.txt");
        click("Export");
        choose(txt);
        final JOptionPane error = waitFor(JOptionPane.class);
        // A name not ending in .csv brings up an error dialog.
        assertTrue(error.getMessage().toString().contains("not a valid csv file name"));
        onEdt(new Runnable()
        {
            public void run()
            {
                SwingUtilities.getWindowAncestor(error).dispose();
            }
        });
        // After that refusal, nothing was written.
        assertFalse(txt.exists());
    }

    private void start(String appId, String appKey) throws Exception
    {
        // main may return before the window shows, so waitFor polls for it.
        NVisoGuiMainFrame.main(new String[]{appId, appKey});
        frame = waitFor(NVisoGuiMainFrame.class);
        table = all(frame, JTable.class).get(0);
    }

    /**
     * Eleven two-colour pictures, one red one and a text file, all a few pixels.
     */
    private File pictures() throws Exception
    {
        File folder = temp.newFolder("pictures");
        String[] types = {"png", "jpg", "jpeg"};
        for (int i = 0; i < 11; i++)
        {
            // Each photo is 8x8 with a black bottom half, since new TYPE_INT_RGB pixels are 0, and
            // a white top half. In a png copy, the 32 black pixels have brightness 0 and fall in
            // band 0. The 32 white ones fall in band 255*7/256 = 6. That gives anger 0.5 and
            // surprise 0.5.
            BufferedImage picture = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            Graphics g = picture.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 8, 4);
            // Extensions cycle png, jpg, jpeg. The jpeg files are written with the jpg writer.
            String type = types[i % 3];
            ImageIO.write(picture, type.equals("jpeg") ? "jpg" : type, new File(folder, "photo" + i + "." + type));
        }
        BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics g = red.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 8, 8);
        ImageIO.write(red, "png", new File(folder, "red.png"));
        // A non-picture file, to check that it is skipped.
        Files.write(new File(folder, "notes.txt").toPath(), "not a picture".getBytes());
        return folder;
    }

    private void selectFolder(File folder) throws Exception
    {
        click("Select Folder");
        choose(folder);
    }

    private void export(File csv) throws Exception
    {
        click("Export");
        choose(csv);
    }

    /**
     * Clicks Process and waits until every row is Processed and Process is enabled again.
     */
    private void process() throws Exception
    {
        click("Process");
        // click only posts the press, so flush makes sure it has run before polling starts.
        flush();
        // Polls every 50 ms for up to 20 seconds. The run counts as done only when Process is
        // enabled again and every row is Processed.
        long end = System.currentTimeMillis() + 20000;
        boolean done = false;
        while (!done && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            done = button("Process").isEnabled();
            for (int i = 0; i < table.getRowCount(); i++)
                done &= ((ProcessedFileTableModel) table.getModel()).getImageAt(i).getState() == ProcessedImage.State.Processed;
        }
        assertTrue("run did not end", done);
    }

    private void click(String text) throws Exception
    {
        final AbstractButton button = button(text);
        // invokeLater rather than invokeAndWait: doClick may open a modal chooser, and
        // invokeAndWait would then block the test thread until the chooser closed.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                button.doClick();
            }
        });
    }

    /**
     * Answers the showing file chooser with the given file, then waits for its caller to finish.
     */
    private void choose(final File file) throws Exception
    {
        // The chooser sits in a modal dialog, which waitFor finds among the showing windows.
        final JFileChooser chooser = waitFor(JFileChooser.class);
        onEdt(new Runnable()
        {
            public void run()
            {
                chooser.setSelectedFile(file);
                // Approving closes the dialog, and the caller then sees the chosen file.
                chooser.approveSelection();
            }
        });
        flush();
    }

    private boolean pictureShows(Color colour) throws Exception
    {
        final ProcessedImagePanel panel = all(frame, ProcessedImagePanel.class).get(0);
        // Same size as the panel, so the whole painted area is checked.
        final BufferedImage shown = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(new Runnable()
        {
            public void run()
            {
                // Paints on the event thread into the off-screen image, not onto the screen.
                panel.paint(shown.getGraphics());
            }
        });
        // True as soon as any pixel matches the colour exactly.
        for (int x = 0; x < shown.getWidth(); x++)
            for (int y = 0; y < shown.getHeight(); y++)
                if (shown.getRGB(x, y) == colour.getRGB())
                    return true;
        return false;
    }

    private String emotions()
    {
        // The first text area inside the emotion panel.
        return all(all(frame, ProcessedEmotionPanel.class).get(0), JTextArea.class).get(0).getText();
    }

    private String filesLoaded()
    {
        for (JLabel label : all(frame, JLabel.class))
            if (label.getText().startsWith("Files loaded"))
                return label.getText();
        // null when no label starts with "Files loaded".
        return null;
    }

    private int row(String name)
    {
        for (int i = 0; i < table.getRowCount(); i++)
            if (table.getValueAt(i, 0).equals(name))
                return i;
        // -1 when no row has that file name.
        return -1;
    }

    private AbstractButton button(String text)
    {
        for (AbstractButton button : all(frame, AbstractButton.class))
            if (text.equals(button.getText()))
                return button;
        return null;
    }

    /**
     * Depth-first and including root, so get(0) is the first match in tree order.
     */
    private static <T> List<T> all(Component root, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents())
                found.addAll(all(child, type));
        return found;
    }

    /**
     * Waits up to 20 seconds for a showing window that holds a component of the given type.
     */
    private static <T> T waitFor(Class<T> type) throws Exception
    {
        // 400 tries at 50 ms each is 20 seconds.
        for (int i = 0; i < 400; i++)
        {
            for (Window window : Window.getWindows())
                if (window.isShowing() && !all(window, type).isEmpty())
                    return all(window, type).get(0);
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showed");
    }

    private static void onEdt(Runnable action) throws Exception
    {
        // Blocks until action has run on the event thread. An exception inside it is rethrown
        // here, wrapped.
        SwingUtilities.invokeAndWait(action);
    }

    /**
     * Waits until the event thread has handled everything queued before.
     */
    private static void flush() throws Exception
    {
        // An empty task: invokeAndWait returns only after every event queued before it.
        onEdt(new Runnable()
        {
            public void run()
            {
            }
        });
    }
}
