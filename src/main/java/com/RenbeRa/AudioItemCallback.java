package com.RenbeRa;

/**
 * Passes a resolved item on to the player. Only errors -3 and -1 store their reason in
 * trackInfoError; other codes are ignored.
 */
final class AudioItemCallback implements AudioItemResolver.ItemCallback
{
	final Audioplayer_1596267414_9c17b3d0cf outer;
	final AudioItem item;

	AudioItemCallback(Audioplayer_1596267414_9c17b3d0cf outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioItemResult result)
	{
		Audioplayer_1596267414_9c17b3d0cf.access$3300(this.outer, item, result);
	}

	@Override
	public final void onError(String reason, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1) {
			this.outer.trackInfoError = reason;
		}
	}
}
