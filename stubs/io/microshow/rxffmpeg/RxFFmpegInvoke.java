// Stand-in for io.microshow.rxffmpeg.RxFFmpegInvoke (not served by any registry here): media info
// read from the file itself with org.mp4parser's isoparser.
package io.microshow.rxffmpeg;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;

public class RxFFmpegInvoke {
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /**
     * "duration=<milliseconds>" for an MP4 file; "" for a file whose movie header can't be read.
     */
    public String getMediaInfo(String path) {
        try (IsoFile isoFile = new IsoFile(path)) {
            MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
            return "duration=" + header.getDuration() * 1000 / header.getTimescale();
        } catch (Exception e) {
            return "";
        }
    }
}
