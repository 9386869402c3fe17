package com.mivorio.dev842139.app982428;

final class Audio541116$16 implements ShoutcastTask.ResultListener
{
	final Audio541116 this$0;
	final AudioItem val$a;

	Audio541116$16(Audio541116 paramMainApp, AudioItem paramAudioItem)
	{
		this.this$0 = paramMainApp;
		this.val$a = paramAudioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo paramFileInfo)
	{
		this.this$0.showTrackInfo(this.val$a, paramFileInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only progress codes -3 and -1 keep their text in lastBadHtml. Other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this.this$0.lastBadHtml = paramString;
	}
}
