package nv;

import javax.swing.DefaultListModel;

/**
 * List of loaded videos.
 *
 */
public class ProcessedVideoListModel extends DefaultListModel<ProcessedVideo>
{
}
