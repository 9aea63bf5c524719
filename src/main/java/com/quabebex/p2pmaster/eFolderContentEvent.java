/*
 * Events that XmlAck_FolderContent passes to its callback: EmptyContent from OpenPath and
 * NewItemReady after Parse adds items.
 */
package com.quabebex.p2pmaster;

enum eFolderContentEvent
{
	eFolderContentEvent_EmptyContent, // when reset
	eFolderContentEvent_NewItemReady, // when new content comes
	
}
