package info.zenberex.fwe.vamkareEn;

/*
 * アプリ情報を管理するクラス
 */
public class AppInfo {
	/** キー */
	public String key;

	/** ラベル */
	public String label;

	/** 値 */
	public String value;

	/** 詳細 */
	public String detail;
}
