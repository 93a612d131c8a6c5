package app.lock.ui;

/**
 * 广告事件
 */
public class AdEvent {

	/**
	 * Stored as given. No check limits the value to the four codes.
	 */
	private int type;

	/**
	 * @param type 1-主BANNER广告，2-BANNER广告，3-原生广告，4-插页广告
	 */
	public AdEvent(int type) {
		this.type = type;
	}
	
	/**
	 * 取得广告类型
	 */
	public int getType() {
		return type;
	}
}
