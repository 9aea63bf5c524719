/*
 * Browses a folder tree one page at a time through a callback object. OpenPath clears the items,
 * fires EmptyContent and submits a request for the first page. Each reply is passed to Parse,
 * which appends that page's items, fires NewItemReady and requests the next page until the last
 * one. m_curPath is the state shared by every request and by GotoParentFolder, and nothing is
 * fired or submitted while m_pcb is null.
 */
package com.quabebex.p2pmaster;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class XmlAck_FolderContent extends XmlAckBase
{
	/**
	 * GotoParentFolder does nothing once m_curPath equals this path.
	 */
	static String FOLDER_ROOT_PATH = "/";
	static String TAG = "XmlAck_FolderContent";
	
	public interface IFolderContentCB
	{
	    void OnFolderContentEvent(eFolderContentEvent evt);
	    int OnSubmitAjaxRequest(String ajaxUrl);
	}
	public IFolderContentCB m_pcb = null;
	/**
	 * Items of every page parsed since the last OpenPath, in arrival order.
	 */
	ArrayList<tagFolderContentItem> m_lstItem = new ArrayList<tagFolderContentItem>();
	
	/* 
	<Result>
	<Success>0</Success>
	<CanConfig>0</CanConfig>
	<Folder></Folder>
	<TotalItemCount>0</TotalItemCount>
	<PageItemCount>0</PageItemCount>
	<PageIndex>0</PageIndex>
	<PageCount>0</PageCount>
	<Items>
	</Items>
	</Result>
	*/
	
	public String Folder;
	public int TotalItemCount;
	public int PageItemCount;
	public int PageIndex;
	public int PageCount;
	
	public String m_curPath;
	
	
	public static void Test()
	{
		
		{
			String s = XmlAck_FolderContent.GetUpperFolder("/sd/folder/filename/");
			Log.w(TAG, s);
		}
		
	}
	
	/**
	 * Accepts forward and back slashes. Example: "/sd/folder/filename/" skips the trailing slash,
	 * stops at the slash before "filename" and returns "/sd/folder". "/sd" returns "/", and a path
	 * with no separator comes back unchanged.
	 */
	static String GetUpperFolder(String filePath)
	{
		{
			int L = filePath.length();
			for(int i = L-1; i>=0; --i)
			{
				char ch = filePath.charAt(i);
				if(ch == '/' || ch == '\\')
				{
					if(i == (L-1))
					{
						continue; // ignore last '/'
					}
					
					// a top-level folder such as "/sd" goes up to the root "/"
					filePath = filePath.subSequence(0, i == 0 ? 1 : i).toString();
					break;
				}
			}
		}
		
		return filePath;
		
	}
	
	public void GotoParentFolder()
	{
		// At the root nothing is cleared and nothing is requested.
		if(!GetRootPath().equals(m_curPath))
		{
			String filePath = GetUpperFolder(m_curPath);					
			OpenPath(filePath);
		}
	}
	public void OpenPath(String path)
	{	
		EmptyItemList();
		// Listeners drop their content before the first page is requested for the new path.
		FireEvent(eFolderContentEvent.eFolderContentEvent_EmptyContent);
		
		m_curPath = path;
		
		// first ajax
		int PageItemCount = 20;
		int PageIndex = 0;
		// The page size of 20 is set here and again in Parse, so the two must change together.
		String url = String.format("/FolderContent.xml?Folder=%s&PageItemCount=%d&PageIndex=%d", HttpTool.encodeURIComponent(m_curPath), PageItemCount, PageIndex);
		SubmitAjaxRequest(url);
	}
	
	String GetRootPath()
	{
		return FOLDER_ROOT_PATH;
	}
	boolean IsRootFolder()
	{
		
		return FOLDER_ROOT_PATH.equals(m_curPath); 
	}
	public String GetCurPath()
	{
		return m_curPath;  
	}
	
	@Override
	public int Parse(String xmlAck)
	{
		// The base Parse clears only Success and CanConfig. The item list is not cleared here, so
		// pages accumulate until the next OpenPath.
		super.Parse(xmlAck);
		
		try {
		    Document doc = parseAckXml(xmlAck); 
		    Element Result = doc.getRootElement();
		    
		    Folder = Result.elementText("Folder");
		    // parseInt throws on a missing or non-numeric value, which ends the parse of this page
		    // before any item is added.
		    TotalItemCount = Integer.parseInt(Result.elementText("TotalItemCount"));
		    PageItemCount = Integer.parseInt(Result.elementText("PageItemCount"));
		    PageIndex = Integer.parseInt(Result.elementText("PageIndex"));
		    PageCount = Integer.parseInt(Result.elementText("PageCount"));
		    Element Items = Result.element("Items");
		    
		    
		    boolean changed = false;
		    for (Iterator<Element> it = Items.elementIterator("Item"); it.hasNext();) {
	    	    Element e = it.next();
	    	    
	    	    tagFolderContentItem item = new tagFolderContentItem();	    	   
	    	    
	    	    item.m_name = e.elementText("Name");
	    	    item.m_type = e.elementText("Type");
	    	    // A Size that fails to parse stops the loop. Items already added from this page
	    	    // stay, but no event fires and no further page is requested.
	    	    item.m_size = Integer.parseInt(e.elementText("Size"));
	    	    item.m_time = e.elementText("Time");
	    	    
	    	    m_lstItem.add(item);
	    	    
	    	    changed = true;
	    	}
		    
		    if(changed)
		    {
		    	FireEvent(eFolderContentEvent.eFolderContentEvent_NewItemReady);
		    }
		    
		    // Paging follows the index the reply reports: with PageIndex 0 and PageCount 3, page 1
		    // is requested, then page 2, and the reply for page 2 ends the chain.
		    if(PageIndex < (PageCount-1))
		    {
		    	// next ajax
		    	++PageIndex;
		    	int PageItemCount = 20;
				String url = String.format("/FolderContent.xml?Folder=%s&PageItemCount=%d&PageIndex=%d", HttpTool.encodeURIComponent(m_curPath), PageItemCount, PageIndex);
				SubmitAjaxRequest(url);
		    	
		    }    	    
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
		
	}
	
	
	void FireEvent(eFolderContentEvent evt)
	{
		if(m_pcb != null)
		{
			m_pcb.OnFolderContentEvent(evt);
		}
	}	
	void SubmitAjaxRequest(String ajaxUrl)
	{
		if(m_pcb != null)
		{
			m_pcb.OnSubmitAjaxRequest(ajaxUrl);
		}
	}
	
	void EmptyItemList()
	{
		m_lstItem.clear();
	}
	
}
