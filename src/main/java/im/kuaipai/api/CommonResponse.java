package im.kuaipai.api;

/**
 * A StickerApi call that succeeded and carries no data.
 */
public class CommonResponse {
}
