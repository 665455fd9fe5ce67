/*
 * Plain mutable record of one voice message's state: the message, clip length, remote URL and
 * local path, plus flags for download, upload, playback and send status.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import sh.lilith.lilithchat.pojo.ChatMessage;

public class VoiceTag {
    public ChatMessage message;
    public int duration;
    public String fileUrl;
    public String filePath;
    public boolean played;
    public VoiceDownloader.DownloadTask downloader;
    public boolean downloaded;
    public boolean downloading;
    public int position;
    public boolean sendFailed;
    public boolean playing;
    public boolean uploading;
    public boolean inFloatWindow;
}
