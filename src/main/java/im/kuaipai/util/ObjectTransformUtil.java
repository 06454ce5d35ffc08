/*
 * Copies six fields of a BiuMusic into a Music, filling the caller's object if one is given or a
 * new one otherwise.
 */
package im.kuaipai.util;

import android.support.annotation.Nullable;

import com.belvinor.live.top.dto.party.Music;

import im.kuaipai.model.BiuMusic;

public class ObjectTransformUtil {
    @Nullable
    public static Music getMusic(@Nullable Music destMusic, @Nullable BiuMusic srcBiuMusic) {
        // A null source returns null even when destMusic is supplied, and destMusic is left
        // unchanged.
        if (srcBiuMusic == null) return null;
        Music musicTarget;
        if (destMusic == null) {
            musicTarget = new Music();
        } else {
            musicTarget = destMusic;
        }
        musicTarget.setDesc(srcBiuMusic.getDesc());
        musicTarget.setMusicId(srcBiuMusic.getMusicId());
        musicTarget.setName(srcBiuMusic.getName());
        musicTarget.setSongId(srcBiuMusic.getSongId());
        musicTarget.setSort(srcBiuMusic.getSort());
        musicTarget.setSourceType(srcBiuMusic.getSourceType());
        return musicTarget;
    }
}
