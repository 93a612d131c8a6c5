package app.lock.ui;

/**
 * 广告事件监听
 */
public abstract class AdEventListener {

	/**
	 * 广告加载成功
	 *
	 * @param event 广告对象
	 * @param index 广告位
	 */
	public void onAdLoaded(AdEvent event, int index) {
	}

	/**
	 * 广告加载失败
	 *
	 * @param event 广告对象
	 * @param index 广告位
	 * @param error 错误码名称
	 */
	public void onAdFailed(AdEvent event, int index, String error) {
	}

	/**
	 * 广告点击
	 *
	 * @param event 广告对象
	 * @param index 广告位
	 */
	public void onAdClicked(AdEvent event, int index) {
	}

	/**
	 * 广告关闭
	 *
	 * @param event 广告对象
	 * @param index 广告位
	 */
	public void onAdClosed(AdEvent event, int index) {
	}
}
