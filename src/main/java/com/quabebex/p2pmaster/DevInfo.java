/*
 * Plain holder for one item's id, info text, URL and image path, each kept in a private field
 * behind a getter and setter that do no checks.
 */
package com.quabebex.p2pmaster;

final class DevInfo
{
	private String		text_id;
	private String		text_infos;
	private String		text_url;
	private String		mTitlePath;

	/**
	 * Returns the path stored in mTitlePath by setImage.
	 */
	public String getImage()
	{
		return mTitlePath;
	}

	public void setImage(String titlePath)
	{
		mTitlePath = titlePath;
	}

	public String getText_id()
	{
		return text_id;
	}

	public void setText_id(String textId)
	{
		text_id = textId;
	}

	public String getText_infos()
	{
		return text_infos;
	}

	public void setText_infos(String textInfos)
	{
		text_infos = textInfos;
	}

	public String getText_url()
	{
		return text_url;
	}

	public void setText_url(String textUrl)
	{
		text_url = textUrl;
	}
}
