/*
 * Describes one stream (URL, title, flags, duration) and can hold an ordered list of sections. It
 * is Serializable so it can travel as an intent extra and in saved state. The section helpers
 * treat each section duration as seconds and each seek position as milliseconds, multiplying by
 * 1000 where the two meet.
 */
package com.pelvania.cctv5winter.player;

import java.io.Serializable;
import java.util.List;

public class VideoInfo implements Serializable {
	private static final long serialVersionUID = 4013359907381049876L;

	private String url;
	private String title;
	private String pid;
	private String tongjiTitle;
	private String shareUrl;
	private String hls;
	private String brief;
	private String jsonObject;
	private int flags;
	private int seekProgress;
	private int duration;
	private int sectionListPos;
	private float fileSize;
	private String image;
	private List<VideoInfo> sectionList;




	public String getTongjiTitle() {
		return tongjiTitle;
	}

	public void setTongjiTitle(String tongjiTitle) {
		this.tongjiTitle = tongjiTitle;
	}

	public String getHls() {
		return hls;
	}

	public void setHls(String hls) {
		this.hls = hls;
	}

	public int getSeekProgress() {
		return seekProgress;
	}

	public void setSeekProgress(int seekProgress) {
		this.seekProgress = seekProgress;
	}

	public int getSectionListPos() {
		return sectionListPos;
	}

	public void setSectionListPos(int sectionListPos) {
		this.sectionListPos = sectionListPos;
	}

	public List<VideoInfo> getSectionList() {
		return sectionList;
	}

	public void setSectionList(List<VideoInfo> sectionList) {
		this.sectionList = sectionList;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public float getFileSize() {
		return fileSize;
	}

	public void setFileSize(float fileSize) {
		this.fileSize = fileSize;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}


	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(String jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * Returns the section at sectionListPos, or null without a list; List.get throws if that index
	 * lies outside the list.
	 */
	public VideoInfo getCurrentSection() {
		VideoInfo sectionInfo = null;
		if (sectionList != null) {
			sectionInfo = sectionList.get(sectionListPos);
		}
		return sectionInfo;
	}


	/**
	 * Sums the durations of sections 0 to sectionPos-1, giving the start of sectionPos in seconds;
	 * with durations 30, 40, 20, sectionPos 2 gives 70, and 0 gives 0.
	 */
	public int getNextSectionProgress(int sectionPos) {
		int progress = 0;
		if (sectionList != null) {
			int pos = sectionPos - 1;
			for (int i = 0; i <= pos; i++) {
				VideoInfo video = sectionList.get(i);
				int duration = video.getDuration();
				progress = progress + duration;
			}
			return progress;
		}
		return progress;
	}

	/**
	 * Sums the durations up to and including sectionPos, giving that section's end in seconds;
	 * with 30, 40, 20, sectionPos 1 gives 70.
	 */
	public int getSectionProgress(int sectionPos) {
		int progress = 0;
		if (sectionList != null) {
			for (int i = 0; i <= sectionPos; i++) {
				VideoInfo video = sectionList.get(i);
				int duration = video.getDuration();
				progress = progress + duration;
			}
			return progress;
		}
		return progress;
	}

	/**
	 * Finds the first section whose end, in ms, is past the position: with 30, 40, 20 and 45000
	 * ms, the ends are 30000 (not past) and then 70000, so it returns 1; a position past the total
	 * returns 0.
	 */
	public int getSectionAt(int playSeekProgress) {
		int sectionPos = 0;
		if (sectionList != null) {
			int sectionEnd = 0;
			for (int i = 0; i < sectionList.size(); i++) {
				VideoInfo video = sectionList.get(i);
				int duration = video.getDuration();
				sectionEnd = sectionEnd + duration;
				if (playSeekProgress < (sectionEnd * 1000)) {
					sectionPos = i;
					return sectionPos;
				}
			}
		}
		return sectionPos;
	}

	/**
	 * Gives the offset in ms inside the section containing the position: for 45000 ms with 30, 40,
	 * 20 that is section 1, and 40000 - (70000 - 45000) = 15000.
	 */
	public int getStartSectionProgress(int playSeekProgress) {
		int startProgress = 0;
		if (sectionList != null) {
			int pos = getSectionAt(playSeekProgress);
			startProgress = sectionList.get(pos).getDuration() * 1000 - (getSectionProgress(pos) * 1000 - playSeekProgress);
		}
		return startProgress;
	}
	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
}
