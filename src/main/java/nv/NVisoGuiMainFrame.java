/*
 * Builds a Swing window where the user enters application credentials, loads the jpg, jpeg and png
 * files of a chosen folder, sends them for emotion analysis, views each result and appends results
 * to a CSV file. The Process button picks its work by the selected tab. Photos are uploaded in
 * blocks of at most ten, one thread per image, while stream and video items are handed straight to
 * the client. Every item being processed has this frame registered as its Observer, and update
 * counts finished items, moves the progress bar, starts the next photo block and re-enables the
 * controls at the end. The counters are shared between processSelectedList, initBlocks and update,
 * so initBlocks must set them before the first block starts.
 */
package nv;

import com.csvreader.CsvWriter;
import com.nviso.nViso3DFIHttpClient;

import java.awt.BorderLayout;
import java.awt.Image;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * Main window to process images with the emotion API.
 *
 */
public class NVisoGuiMainFrame extends javax.swing.JFrame implements Observer
{

    private String[][] photoFiles = new String[0][];
    /**
     * Backs folderImagesList and is cleared and refilled on each folder choice, holding its own
     * ProcessedImage objects separate from the table's.
     */
    private ProcessedImageListModel processedImageListModel = new ProcessedImageListModel();
    /**
     * Its image list model backs the Stream tab list directly, and the whole stream is passed to
     * the client in one call.
     */
    private ProcessedStream processedStream = new ProcessedStream();
    /**
     * Backs the Videos tab list, and its elements are copied into processingVideosList when
     * Process is pressed on that tab.
     */
    private ProcessedVideoListModel processedVideoListModel = new ProcessedVideoListModel();
    /**
     * Null until initComponents creates it with the Filename and Status columns; its rows are the
     * source for both photo processing and the CSV export.
     */
    private ProcessedFileTableModel processedFileTableModel = null;
    /**
     * Stored from the constructor, but processing reads the credentials from the text fields, so
     * edits made in the window take effect.
     */
    private String initialAppId = "";
    private String initialAppKey = "";
    /**
     * Snapshot of every table row taken when Process is pressed; block indices and the completion
     * test in update index into this list.
     */
    private ArrayList<ProcessedImage> processingList = new ArrayList<ProcessedImage>();
    /**
     * Snapshot of the video list taken when Process is pressed on the Videos tab; update compares
     * its size to detect completion.
     */
    private ArrayList<ProcessedVideo> processingVideosList = new ArrayList<ProcessedVideo>();
    /**
     * Replaced on each run with a client built from the current field text; upload threads read
     * this field when they run.
     */
    private nViso3DFIHttpClient client = null;
    // status processing
    private int blockStarts = 0;
    /**
     * Size of the block now in flight, at most ten; for 23 images the blocks hold 10, 10 and 3.
     */
    private int blockCount = 0;
    /**
     * Number of items reported in the Processed state during the current run; it drives the
     * progress bar and the completion test.
     */
    private int processedCount = 0;
    /**
     * Count of finished items in the current block; -1 marks no photo run, and initBlocks or a
     * finished block resets it to 0.
     */
    private int currentInBlockProcessed = -1;
    /**
     * Guards the counters in update. AWT itself locks the frame, so the frame is not used as the
     * lock.
     */
    private final Object updateLock = new Object();

    /**
     * Creates the main frame with the given application credentials.
     */
    public NVisoGuiMainFrame(String appId, String appKey)
    {
        // Must come first because the text fields set on the next lines are created inside
        // initComponents.
        initComponents();
        initialAppId = appId;
        initialAppKey = appKey;
        applicationIdText.setText(appId);
        applicationKeyText.setText(appKey);

        try
        {
            // The icon is read from the classpath root; a read failure is only printed and the
            // window keeps its default icon.
            setIconImage(javax.imageio.ImageIO.read(getClass().getClassLoader().getResource("favicon-16x16.png")));
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Creates every widget, wires each listener to its handler, lays everything out with a
     * GroupLayout, sets the initial enabled state of the buttons and packs the window to its
     * preferred size.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
    {
        applicationIdLabel = new javax.swing.JLabel();
        applicationKeyLabel = new javax.swing.JLabel();
        applicationIdText = new javax.swing.JTextField();
        applicationKeyText = new javax.swing.JTextField();
        selectFolderButtom = new javax.swing.JButton();
        jTabbedPane = new javax.swing.JTabbedPane();
        jPhotoTab = new javax.swing.JPanel();
        jStreamScrollPane = new javax.swing.JScrollPane();
        jVideoScrollPane = new javax.swing.JScrollPane();
        photoFileCounterLabel = new javax.swing.JLabel();
        folderImagesList = new javax.swing.JList();
        folderStreamList = new javax.swing.JList();
        folderVideosList = new javax.swing.JList();
        processAllButton = new javax.swing.JButton();
        saveToCsvButton = new javax.swing.JButton();
        serverLabel = new javax.swing.JLabel();
        processedPhotoPanel = new ProcessedImagePanel();
        processedEmotionPanel = new ProcessedEmotionPanel();
        processingProgressBar = new javax.swing.JProgressBar();
        // Lazily loads the logo from the classpath on its first paint and draws it unscaled at the
        // top-left corner.
        logoPanel = new JPanel()
        {
            private Image image = null;

            protected void paintComponent(java.awt.Graphics g)
            {
                super.paintComponent(g);
                try
                {
                    // Caching means the file is read once rather than on every repaint; if the
                    // read throws, image stays null and the next paint tries again.
                    if (image == null)
                        image = javax.imageio.ImageIO.read(getClass().getClassLoader().getResource("iDEVELOP.png"));
                    g.drawImage(image, 0, 0, this);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        };

        logoPanel.setBackground(java.awt.Color.white);
        // Equal minimum and maximum heights pin the logo strip at 130 pixels, while its width may
        // stretch from 600 to 3000.
        logoPanel.setMinimumSize(new java.awt.Dimension(600, 130));
        logoPanel.setMaximumSize(new java.awt.Dimension(3000, 130));

        // Closing the window exits the JVM, which also ends any upload threads still running.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        applicationIdLabel.setText("Application ID :");

        applicationKeyLabel.setText("Application Key :");

        // A click steps through video frames only while the Videos tab (index 2) is selected; the
        // frame is advanced before the image and emotion panels are refreshed, so both show the
        // new frame's data.
        processedPhotoPanel.addMouseListener(new java.awt.event.MouseAdapter() {
                                                 public void mousePressed(java.awt.event.MouseEvent e) {
                                                     if (jTabbedPane.getSelectedIndex() == 2)
                                                     {
                                                         processedPhotoPanel.increaseFrame();
                                                         processedPhotoPanel.updateVideoFrame();
                                                         processedEmotionPanel.setProcessedImage((ProcessedVideo) folderVideosList.getSelectedValue(), processedPhotoPanel.getJsonFrame());
                                                     }
                                                 }
                                             });

        processedEmotionPanel.setBackground(java.awt.Color.white);
        // Image above and emotion chart below, with the divider starting 200 pixels from the top.
        javax.swing.JSplitPane processedPhotoFullPanel = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, processedPhotoPanel, processedEmotionPanel);
        processedPhotoFullPanel.setDividerLocation(200);

        selectFolderButtom.setText("Select Folder");
        selectFolderButtom.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectFolderButtomActionPerformed(evt);
            }
        });

        folderImagesList.setModel(processedImageListModel);
        folderImagesList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                folderImagesListValueChanged(evt);
            }
        });

        // Rewritten by the folder handler with the number of matching files.
        photoFileCounterLabel.setText("Files loaded : 0");
        photoFileCounterLabel.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);

        // Holds the file counter in the bottom bar, capped at 150 by 40 pixels so the progress bar
        // takes the spare width.
        inputPhotoPanel = new JPanel();
        inputPhotoPanel.setLayout(new BoxLayout(inputPhotoPanel, BoxLayout.Y_AXIS));
        inputPhotoPanel.add(photoFileCounterLabel);
        inputPhotoPanel.setMaximumSize(new java.awt.Dimension(150, 40));

        final String[] title = new String[]{"Filename", "Status"};
        processedFileTableModel = new ProcessedFileTableModel(title);
        // The table, not folderImagesList, is what the Photos tab shows and what processing and
        // export read.
        folderImagesTable = new javax.swing.JTable(processedFileTableModel);
        photoScrollPane = new javax.swing.JScrollPane(folderImagesTable);

        // Mouse presses and key releases both refresh the panels, so moving the selection with
        // arrow keys updates the display too; on key release the table has already moved its
        // selection.
        folderImagesTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                folderImagesTableValueSelected(evt);
            }
        });
        folderImagesTable.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                folderImagesTableValueSelected(evt);
            }
        });

        // Table on the west edge and the image and emotion split pane filling the rest of the tab.
        jPhotoTab.setLayout(new BorderLayout());

        jPhotoTab.add(photoScrollPane, BorderLayout.WEST);
        jPhotoTab.add(processedPhotoFullPanel, BorderLayout.CENTER);
        jPhotoTab.setVisible(true);

        // Binding to the stream's own model shows images added to the stream without copying them
        // into another model.
        folderStreamList.setModel(processedStream.getImages());
        folderStreamList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                folderStreamListValueChanged(evt);
            }
        });
        jStreamScrollPane.setViewportView(folderStreamList);

        folderVideosList.setModel(processedVideoListModel);
        folderVideosList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                folderVideosListValueChanged(evt);
            }
        });
        jVideoScrollPane.setViewportView(folderVideosList);

        // Tab indices 0 Photos, 1 Stream and 2 Videos are tested by
        // processAllButtonActionPerformed and the photo panel click listener, so reordering tabs
        // changes which work runs.
        jTabbedPane.add("Photos", jPhotoTab);
        jTabbedPane.add("Stream", jStreamScrollPane);
        // Stream and Videos tabs start disabled here.
        jTabbedPane.setEnabledAt(1, false);
        jTabbedPane.add("Videos", jVideoScrollPane);
        jTabbedPane.setEnabledAt(2, false);

        processAllButton.setText("Process");
        processAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                processAllButtonActionPerformed(evt);
            }
        });

        saveToCsvButton.setText("Export");
        saveToCsvButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveToCsvButtonActionPerformed(evt);
            }
        });

        // Display text only; the client is built from the application ID and key alone.
        serverLabel.setText("Server Url : http://emotion-api.example/api/v2");

        // Rows from top to bottom: logo, ID, key, server text, folder button, tabs and the bottom
        // bar with counter, progress bar, Process and Export.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels share one column and the text fields another; the key field prefers 875 pixels
        // and can grow without limit, which widens the window.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(logoPanel)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(applicationKeyLabel)
                                                        .addComponent(applicationIdLabel))
                                                .addGap(3, 3, 3)
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(applicationIdText)
                                                        .addComponent(applicationKeyText, javax.swing.GroupLayout.DEFAULT_SIZE, 875, Short.MAX_VALUE)))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(serverLabel)
                                                .addGap(33, 33, 33))
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(inputPhotoPanel)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(processingProgressBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(processAllButton)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(saveToCsvButton)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED))
                                        .addGroup(layout.createSequentialGroup()
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(selectFolderButtom)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jTabbedPane)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)))
                                .addContainerGap())
        );
        // The tabbed pane prefers 540 pixels of height and takes any extra height; the progress
        // bar is fixed at 23 pixels.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(logoPanel)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(applicationIdLabel)
                                        .addComponent(applicationIdText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(applicationKeyLabel)
                                        .addComponent(applicationKeyText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(serverLabel))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)

                                        .addComponent(selectFolderButtom))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jTabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        ))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(inputPhotoPanel)
                                        .addComponent(processingProgressBar, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(processAllButton)
                                        .addComponent(saveToCsvButton))
                                .addContainerGap())
        );

        // With no rows loaded yet this leaves Process and Export disabled.
        componentsInNormalState();

        pack();
    }

    /**
     * Shows a directory-only chooser starting at the working directory; on approval it replaces
     * the file list with the folder's image files, and in every case it recomputes the button
     * states.
     */
    private void selectFolderButtomActionPerformed(java.awt.event.ActionEvent evt)
    {

        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new java.io.File("."));
        chooser.setDialogTitle("Choose an image directory");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // disable the "All files" option.
        chooser.setAcceptAllFileFilterUsed(false);

        // Cancelling leaves the loaded files untouched.
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
        {
            // Clearing first makes a new folder replace the old list instead of appending to it.
            processedImageListModel.clear();
            processedFileTableModel.clear();
            File folder = chooser.getSelectedFile();

            File[] imagesFiles = folder.listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    // The suffix test is case-sensitive: "b.jpeg" is accepted but "a.JPG" is
                    // skipped.
                    if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
                    {
                        // show all image files
                        return true;

                    } else
                    {
                        return false;
                    }
                }
            });

            photoFileCounterLabel.setText("Files loaded : " + Integer.toString(imagesFiles.length));

            for (File f : imagesFiles)
            {
                // Each file gets two distinct ProcessedImage objects, one per model; processing
                // and export use only the table's object.
                processedImageListModel.addProcessedImage(new ProcessedImage(f));
                ((ProcessedFileTableModel) folderImagesTable.getModel()).addProcessedImage(new ProcessedImage(f));
            }
        }
        // A folder with no matching images leaves Process and Export disabled.
        componentsInNormalState();
    }

    /**
     * Sets up the first block: 4 images give blockCount 4, 25 images give 10;
     * currentInBlockProcessed 0 marks a photo run as active.
     */
    private void initBlocks()
    {
        blockStarts = 0;
        blockCount = Math.min(10, processingList.size());
        currentInBlockProcessed = 0;
    }

    /**
     * Starts one thread per image in the range blockStarts to blockStarts + blockCount - 1 without
     * waiting, so at most ten uploads run at once; results come back only through update. For
     * blockStarts 10 and blockCount 10 it starts indices 10 to 19.
     */
    private void processNextBlock()
    {
        for (int i = blockStarts; i < blockStarts + blockCount; i++)
        {
            // Final so the anonymous thread can capture this image.
            final ProcessedImage current = processingList.get(i);

            Thread t = new Thread()
            {
                public void run()
                {
                    // Reads the client field when the thread runs, which is the client created by
                    // processSelectedList for this run.
                    NVisoGuiMainFrame.this.client.processEmotionImageByUpload(current);
                }
            };
            t.start();
        }
    }

    /**
     * An empty list returns before any control is disabled; otherwise the controls are locked, a
     * fresh client and a 0 to n progress range are set, and the count is reset before any upload
     * starts.
     */
    private void processSelectedList()
    {
        if (processingList.size() <= 0)
            return;

        componentsInProcessingState();
        client = new nViso3DFIHttpClient(applicationIdText.getText(), applicationKeyText.getText());
        processingProgressBar.setMinimum(0);
        processingProgressBar.setMaximum(processingList.size());
        processingProgressBar.setValue(0);

        processedCount = 0;
        for (ProcessedImage current : processingList)
        {
            // Every image is registered before the first thread starts, so a completion from an
            // early upload cannot be missed.
            current.addObserver(this);
            current.setProcessing();
        }
        // Must run after the observers are registered and before the first block so update sees
        // valid block counters.
        initBlocks();
        if (blockCount > 0)
            processNextBlock();
    }

    /**
     * Prepares the stream images like the photo list and then passes the whole stream to the
     * client in a single call.
     */
    private void processSelectedStream()
    {
        componentsInProcessingState();
        client = new nViso3DFIHttpClient(applicationIdText.getText(), applicationKeyText.getText());
        processingProgressBar.setMinimum(0);
        // The progress range matches the number of stream images.
        processingProgressBar.setMaximum(processedStream.getImages().getSize());
        processingProgressBar.setValue(0);

        processedCount = 0;
        for (int i = 0; i < processedStream.getImages().getSize(); i++)
        {
            ProcessedImage current = processedStream.getImages().getElementAt(i);
            current.addObserver(this);
            current.setProcessing();
        }
        // Called directly from the button handler, so it runs on the event thread rather than in
        // separate threads as photo uploads do.
        client.processEmotionStreamByUpload(processedStream);

    }

    /**
     * An empty video list returns before anything changes; otherwise each video is marked and
     * observed, then passed to the client one after another on the calling thread, with no blocks.
     */
    private void processSelectedVideos()
    {
        if (processingVideosList.size() <= 0)
            return;
        componentsInProcessingState();
        client = new nViso3DFIHttpClient(applicationIdText.getText(), applicationKeyText.getText());
        processingProgressBar.setMinimum(0);
        processingProgressBar.setMaximum(processingVideosList.size());
        processingProgressBar.setValue(0);

        processedCount = 0;
        for (ProcessedVideo current : processingVideosList)
        {
            current.addObserver(this);
            current.setProcessing();
        }
        for (ProcessedVideo current : processingVideosList)
        {
            client.processEmotionVideoByUpload(current);

        }
    }

    /**
     * Chooses the work by the selected tab; the Photos and Videos branches replace the previous
     * snapshot with all loaded items, not only the selected ones.
     */
    private void processAllButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (jTabbedPane.getSelectedIndex() == 0)
        {
            processingList.clear();
            for (int i = 0; i < processedFileTableModel.getRowCount(); i++)
                processingList.add(processedFileTableModel.getImageAt(i));
            processSelectedList();
        } else if (jTabbedPane.getSelectedIndex() == 1)
        {
            processSelectedStream();
        } else if (jTabbedPane.getSelectedIndex() == 2)
        {
            processingVideosList.clear();
            for (int i = 0; i < processedVideoListModel.getSize(); i++)
                processingVideosList.add(processedVideoListModel.getElementAt(i));
            processSelectedVideos();
        }
    }

    /**
     * Asks for a CSV file and appends one row per processed image in the table, writing a header
     * only when the file did not exist before.
     */
    private void saveToCsvButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose a CSV file");
        FileFilter csvFileFilter = new FileFilter()
        {
            public boolean accept(File f)
            {
                // Accepting directories lets the user navigate folders while only .csv files are
                // listed.
                if (f.isDirectory())
                    return true;
                return f.getName().endsWith(".csv");
            }

            public String getDescription()
            {
                return "Csv file (*.csv)";
            }
        };
        chooser.setFileFilter(csvFileFilter);

        if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
        {
            File csvFile = chooser.getSelectedFile();
            // A name typed without the suffix, such as "results", is rejected with an error dialog
            // and nothing is written.
            if (!csvFile.getName().endsWith(".csv"))
            {
                JOptionPane.showMessageDialog(null, csvFile.getName() + " is not a valid csv file name.", "Error", JOptionPane.ERROR_MESSAGE);
            } else
            {
                try
                {
                    // One timestamp is taken per export and shared by every row written in it.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Date date = new java.util.Date();

                    // Checked before the writer opens, because opening in append mode creates the
                    // file and would make it exist.
                    boolean writeHeader = !csvFile.exists();

                    // Append mode adds each export's rows below those of earlier exports.
                    FileWriter fileWriter = new FileWriter(csvFile, true);
                    CsvWriter csvWriter = new CsvWriter(fileWriter, ',');

                    if (writeHeader)
                    {
                        csvWriter.write("File");
                        csvWriter.write("Date");
                        csvWriter.write("Frame ID");
                        for (String emo : ProcessedFace.ALL_EMOTIONS)
                        {
                            // Upper-cases only the first character, so a name "abc" becomes "Abc".
                            emo = emo.substring(0, 1).toUpperCase() + emo.substring(1);
                            csvWriter.write(emo);
                        }
                        csvWriter.write("No face found");
                        csvWriter.write("Error");
                        csvWriter.endRecord();
                    }

                    // Only images in the Processed state are written, and Frame ID keeps the table
                    // row index, so processed rows 0 and 2 give IDs 0 and 2.
                    for (int i = 0; i < processedFileTableModel.getRowCount(); i++)
                    {
                        ProcessedImage current = processedFileTableModel.getImageAt(i);
                        if (current.getState() == ProcessedImage.State.Processed)
                        {
                            csvWriter.write(current.getImagePath().getName());
                            csvWriter.write(dateFormat.format(date));
                            csvWriter.write(Integer.toString(i));

                            // Only the first face is exported; with no face every emotion column
                            // gets NaN and the no-face flag is 1.
                            if (current.getFaces().size() > 0)
                            {
                                ProcessedFace face = current.getFaces().get(0);
                                for (String emo : ProcessedFace.ALL_EMOTIONS)
                                {
                                    // Values follow ALL_EMOTIONS in the same order as the header
                                    // loop, so each value lands under its emotion column.
                                    csvWriter.write(Double.toString(face.getEmotionProfile().get(emo)));
                                }
                                csvWriter.write("0");
                            } else
                            {
                                for (String emo : ProcessedFace.ALL_EMOTIONS)
                                {
                                    csvWriter.write("NaN");
                                }
                                csvWriter.write("1");
                            }
                            // The Error column holds the image's processing status message.
                            csvWriter.write(current.getProcessingStatusMessage());
                            csvWriter.endRecord();

                        }
                    }
                    // Closing flushes the buffered rows to the file.
                    csvWriter.close();

                } catch (IOException ex)
                {
                    // The message names the file and includes the exception text.
                    JOptionPane.showMessageDialog(null, csvFile.getName() + " cannot be used (" + ex.getMessage() + ")", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Shows the image in the table's selected row in both panels; reached from a mouse press or a
     * key release on the table.
     */
    private void folderImagesTableValueSelected(java.awt.AWTEvent evt)
    {
        processedPhotoPanel.setProcessedImage(processedFileTableModel.getImageAt(folderImagesTable.getSelectedRow()));
        processedEmotionPanel.setProcessedImage(processedFileTableModel.getImageAt(folderImagesTable.getSelectedRow()));
    }

    /**
     * Both panels show the list's selected image.
     */
    private void folderImagesListValueChanged(javax.swing.event.ListSelectionEvent evt)
    {
        processedPhotoPanel.setProcessedImage((ProcessedImage) folderImagesList.getSelectedValue());
        processedEmotionPanel.setProcessedImage((ProcessedImage) folderImagesList.getSelectedValue());
    }

    /**
     * Both panels show the selected stream image.
     */
    private void folderStreamListValueChanged(javax.swing.event.ListSelectionEvent evt)
    {
        processedPhotoPanel.setProcessedImage((ProcessedImage) folderStreamList.getSelectedValue());
        processedEmotionPanel.setProcessedImage((ProcessedImage) folderStreamList.getSelectedValue());
    }

    /**
     * The emotion panel starts at frame 0 of the newly selected video.
     */
    private void folderVideosListValueChanged(javax.swing.event.ListSelectionEvent evt)
    {
        processedPhotoPanel.setProcessedImage((ProcessedVideo) folderVideosList.getSelectedValue());
        processedEmotionPanel.setProcessedImage((ProcessedVideo) folderVideosList.getSelectedValue(), 0);
    }

    /**
     * Locks credentials, folder choice, export and Process for the run so the snapshot lists and
     * counters stay consistent until update ends it.
     */
    private void componentsInProcessingState()
    {
        applicationIdText.setEnabled(false);
        applicationKeyText.setEnabled(false);
        selectFolderButtom.setEnabled(false);
        saveToCsvButton.setEnabled(false);
        processAllButton.setEnabled(false);
    }

    /**
     * Re-enables credentials and folder choice; Process and Export follow only the photo table's
     * row count, whichever tab is selected.
     */
    private void componentsInNormalState()
    {
        applicationIdText.setEnabled(true);
        applicationKeyText.setEnabled(true);
        selectFolderButtom.setEnabled(true);

        // An empty table, as after choosing a folder without images, leaves Export disabled.
        if (folderImagesTable.getRowCount() != 0)
            saveToCsvButton.setEnabled(true);
        else
            saveToCsvButton.setEnabled(false);

        if (folderImagesTable.getRowCount() != 0)
            processAllButton.setEnabled(true);
        else
            processAllButton.setEnabled(false);

    }

    /**
     * Runs on whichever thread notifies, such as a photo upload thread; the lock serialises the
     * shared counters. For images it counts completions, refreshes the progress bar, starts the
     * next block when the current one is done, and after the last image removes the observers and
     * restores the controls; videos are counted without blocks.
     */
    public void update(Observable o, Object arg)
    {
        synchronized (updateLock)
        {
            // Exact class equality, not instanceof, so an instance of a subclass matches neither
            // branch.
            if (o.getClass().equals(ProcessedImage.class))
            {
                ProcessedImage current = (ProcessedImage) o;
                // Other states leave both counters unchanged; only the progress refresh below runs
                // for them.
                if (current.getState() == ProcessedImage.State.Processed)
                {

                    processedCount++;
                    currentInBlockProcessed++;
                }

                // Upload threads call this, so the bar is set on the event thread.
                final int progress = processedCount;
                // Swing components are updated on the event thread because this method can run on
                // an upload thread.
                javax.swing.SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        processingProgressBar.setValue(progress);
                        processingProgressBar.repaint();
                    }
                });

                // For 23 images: after the tenth completion blockStarts becomes 10 and blockCount
                // min(10, 13) = 10; after the twentieth they become 20 and 3; after the last,
                // blockCount is 0 and nothing more starts.
                if (currentInBlockProcessed == blockCount)
                {
                    currentInBlockProcessed = 0;
                    blockStarts += blockCount;
                    blockCount = Math.min(10, processingList.size() - blockStarts);
                    // Starting the next block here keeps at most ten uploads in flight while the
                    // lock is held only to start the threads.
                    if (blockCount > 0)
                        processNextBlock();
                }
                // Once every image is counted, observers are removed so further notifications from
                // these images no longer reach update, and the counters return to their idle
                // values.
                if (processedCount == processingList.size())
                {
                    for (ProcessedImage cimg : processingList)
                        cimg.deleteObserver(this);
                    processedCount = 0;
                    currentInBlockProcessed = -1;
                    // Button states are restored on the event thread for the same reason as the
                    // progress bar.
                    javax.swing.SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            componentsInNormalState();
                        }
                    });
                }
            } else if (o.getClass().equals(ProcessedVideo.class))
            {
                // Same counting as for images, but there are no blocks, and the progress bar and
                // controls are set on the notifying thread.
                ProcessedVideo current = (ProcessedVideo) o;
                if (current.getState() == ProcessedVideo.State.Processed)
                {

                    processedCount++;
                    currentInBlockProcessed++;
                }
                processingProgressBar.setValue(processedCount);

                // The run ends when the count reaches the number of videos in the snapshot.
                if (processedCount == processingVideosList.size())
                {
                    for (ProcessedVideo cvideo : processingVideosList)
                        cvideo.deleteObserver(this);
                    processedCount = 0;
                    currentInBlockProcessed = -1;
                    componentsInNormalState();
                }
            }
        }
    }

    private javax.swing.JLabel applicationIdLabel;
    private javax.swing.JTextField applicationIdText;
    private javax.swing.JLabel applicationKeyLabel;
    private javax.swing.JTextField applicationKeyText;
    private javax.swing.JList folderImagesList;
    private javax.swing.JTable folderImagesTable;
    private javax.swing.JList folderStreamList;

    private javax.swing.JList folderVideosList;
    private javax.swing.JPanel logoPanel;
    private javax.swing.JTabbedPane jTabbedPane;
    private javax.swing.JPanel jPhotoTab;
    private javax.swing.JPanel inputPhotoPanel;
    private javax.swing.JLabel photoFileCounterLabel;
    private javax.swing.JScrollPane photoScrollPane;
    private javax.swing.JScrollPane jStreamScrollPane;
    private javax.swing.JScrollPane jVideoScrollPane;
    private javax.swing.JButton processAllButton;
    private ProcessedEmotionPanel processedEmotionPanel;
    private ProcessedImagePanel processedPhotoPanel;
    private javax.swing.JProgressBar processingProgressBar;
    private javax.swing.JButton saveToCsvButton;
    private javax.swing.JButton selectFolderButtom;
    private javax.swing.JLabel serverLabel;

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // Both stay empty, leaving the fields blank, unless exactly two arguments are given.
        String appId = "";
        String appKey = "";
        // read input arguments
        if (args.length == 2)
        {
            // First argument is the application ID, second the key; any other argument count is
            // ignored.
            appId = args[0];
            appKey = args[1];
        }

        // Final copies let the anonymous Runnable capture the values.
        final String fAppId = appId;
        final String fAppKey = appKey;

        /* Set the Nimbus look and feel; if it is not available, stay with the default look and feel. */
        try
        {
            // Picks the first installed look and feel named Nimbus; if none is found the default
            // look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex)
        {
            // Each failure is logged at SEVERE level and startup continues with the default look
            // and feel.
            java.util.logging.Logger.getLogger(NVisoGuiMainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex)
        {
            java.util.logging.Logger.getLogger(NVisoGuiMainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex)
        {
            java.util.logging.Logger.getLogger(NVisoGuiMainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex)
        {
            java.util.logging.Logger.getLogger(NVisoGuiMainFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                // The frame is built and shown on the event thread queued by invokeLater.
                new NVisoGuiMainFrame(fAppId, fAppKey).setVisible(true);
            }
        });
    }
}
