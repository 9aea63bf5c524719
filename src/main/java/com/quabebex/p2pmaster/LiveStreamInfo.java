/*
 * Reads device and stream details from a key/value text held by a TextProtocol. Each value is
 * looked up by a key built from a device index and a stream index, such as dev0_stream1_url. parse
 * must run before any getter, because every getter reads the TextProtocol that parse creates.
 */
package com.quabebex.p2pmaster;

//解析p2p返回的直播信息
public class LiveStreamInfo {
	protected TextProtocol mTextProtocol;
	
	public int parse(String szStreamInfo)
	{
		mTextProtocol = new TextProtocol();
		mTextProtocol.Parse(szStreamInfo);
		return 0;
	}
	
	public int getDevCount()
	{
		return mTextProtocol.GetInt("devcount");
	}
	
	public boolean isSupportH264()
	{
		int dev_count = getDevCount();
		for (int dev_index = 0; dev_index < dev_count; dev_index++) {
			if (isH264Dev(dev_index)) {
				return true;
			}
		}
		return false;
	}
	
	public int getDevStreamCount(int dev_index)
	{
		int stream_index = 0;
		// Probes names at stream indices 0, 1, 2… and stops at the first empty one. With names for
		// streams 0 and 1 but not 2 it returns 2, and a gap in the numbering ends the count early.
		while (true) {
			String szKey = String.format("dev%d_stream%d_name", dev_index, stream_index);
			String szName = mTextProtocol.GetString(szKey);
			if (szName.isEmpty()) {
				break;
			}
			stream_index++;
		}
		return stream_index;
	}
	
	public String getDevEncoder(int dev_index)
	{
		// Only stream 0's encoder is read, so isMjpegDev and isH264Dev judge a whole device by its
		// first stream.
		String szKey = String.format("dev%d_stream0_encoder", dev_index);
		String szEncoder = mTextProtocol.GetString(szKey);
		return szEncoder;
	}
	
	public boolean isMjpegDev(int dev_index)
	{
		return getDevEncoder(dev_index).compareToIgnoreCase("mjpeg") == 0;
	}
	
	public boolean isH264Dev(int dev_index)
	{
		return getDevEncoder(dev_index).compareToIgnoreCase("h.264") == 0;
	}
	
	public String getDevStreamName(int dev_index, int stream_index)
	{
		String szKey = String.format("dev%d_stream%d_name", dev_index, stream_index);
		String szName = mTextProtocol.GetString(szKey);
		return szName;
	}
	
	public String getDevStreamUrl(int dev_index, int stream_index)
	{
		String szKey = String.format("dev%d_stream%d_url", dev_index, stream_index);
		String szUrl = mTextProtocol.GetString(szKey);
		return szUrl;
	}
}
