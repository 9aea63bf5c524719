/*
 * One entry of a folder listing, filled field by field by XmlAck_FolderContent.Parse.
 */
package com.quabebex.p2pmaster;

class tagFolderContentItem
{
	String m_name;
	String m_type;
	long m_size = 0;
	String m_time;
	public boolean isFolder()
	{
		// A null type is not a folder; otherwise "folder" matches in any letter case, such as
		// "Folder".
		return ((m_type != null) && (m_type.compareToIgnoreCase("folder") == 0));
	}
}
