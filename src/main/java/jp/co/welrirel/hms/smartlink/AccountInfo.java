/*
 * Holds one account's login ID, user ID, nickname, box ID, terminal app ID and registered flag,
 * and makes it Parcelable so it can be passed between Android components. SmartLinkDatabase stores
 * only the user ID, login ID, terminal app ID and nickname. An object it reads back therefore
 * keeps the default box ID "" and registered false. Several getters are aliases: getAccountId,
 * getId and getAccountKey return userId, getAccessToken and getToken return terminalAppId, and
 * isAutoLogin returns the registered flag.
 */
package jp.co.welrirel.hms.smartlink;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountInfo implements Parcelable {
	// クラス定数 ------------------------------------------------------------
	public static final Parcelable.Creator<AccountInfo> CREATOR
			= new Parcelable.Creator<AccountInfo>() {
	 
	    @Override
	    public AccountInfo createFromParcel(Parcel in) {
	        // Delegates to the private Parcel constructor, which must read fields in exactly the
	        // order writeToParcel wrote them.
	        return new AccountInfo(in);
	    }
	 
	    @Override
	    public AccountInfo[] newArray(int size) {
	        // The array's slots start as null; the framework fills them.
	        return new AccountInfo[size];
	    }
	};
	
	// メンバ変数 ------------------------------------------------------------
	protected String loginId;
	
	protected String userId;
	
	protected String nickname;
	
	protected String boxId;
	protected String terminalAppId;
	protected boolean registered;
	
	// コンストラクタ --------------------------------------------------------
	/** IDの無いオブジェクトを生成します。 */
	public AccountInfo() {
		// Strings start as "" rather than null, so getters return "" until a setter or a Parcel
		// read replaces them.
		this.loginId = "";
		this.userId = "";
		this.nickname = "";
		this.boxId = "";
		this.terminalAppId = "";
		this.registered = false;
	}

	/** コピー */
	public AccountInfo(AccountInfo accountInfo) {

		// Copies field by field; a null argument throws NullPointerException.
		this.loginId = accountInfo.loginId;
		this.userId = accountInfo.userId;
		this.nickname = accountInfo.nickname;
		this.boxId = accountInfo.boxId;
		this.terminalAppId = accountInfo.terminalAppId;
		this.registered = accountInfo.registered;
	}
	
	/**
	 * Parcelableからのインスタンスを生成
	 * @param in Parcel
	 */
	private AccountInfo(final Parcel in) {

		// Read order is userId, loginId, boxId, registered, terminalAppId, nickname; moving one
		// read shifts every later value into the wrong field.
		this.userId = in.readString();
		this.loginId = in.readString();
		this.boxId = in.readString();
		// Only the value 1 restores true; any other int gives false.
		this.registered = in.readInt() == 1;
		// null時はnullが格納される点に注意
		this.terminalAppId = in.readString();
		this.nickname = in.readString();
	}
	
	// パブリックメソッド ----------------------------------------------------
	/** ユーザIDを取得します。 */
	public String getUserId() {
		return this.userId;
	}
	
    public String getNickname() {
        return nickname;
    }

	/** 登録済みか取得します。 */
	public boolean isRegistered() {
		return this.registered;
	}

	/** 自動ログイン(登録済み)か取得します。 */
	public boolean isAutoLogin() {
		return this.registered;
	}

	/** アカウントID(ユーザID)を取得します。 */
	public String getAccountId() {
		return this.userId;
	}

	public String getId() {
		return this.userId;
	}

	public String getAccountKey() {
		return this.userId;
	}

	/** クラウド要求に渡すトークン(terminalAppId)を取得します。 */
	public String getAccessToken() {
		return terminalAppId;
	}

	public String getToken() {
		return terminalAppId;
	}

	public String getLoginId() {
		return this.loginId;
	}
	
	/** boxIdを取得する。 */
	public String getBoxId() {
		return boxId;
	}

	/** terminalAppIdを取得する。 */
	public String getTerminalAppId() {
		return terminalAppId;
	}
	
	// Parcelable ------------------------------------------------------------
	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}
 
	/** {@inheritDoc} */
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// 読み込みも同じ順序で行う必要あり
		out.writeString(this.userId);
		out.writeString(this.loginId);
		out.writeString(this.boxId);
		// The boolean is written as 1 or 0, matching the read side.
		out.writeInt(this.registered ? 1:0);
		// null時はnullのまま格納される点に注意
		out.writeString(this.terminalAppId);
		out.writeString(this.nickname);
	}

	/** 登録済み状態を設定します。 */
	public void setRegistered(boolean registered) {
		this.registered = registered;
	}
	
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

	/** boxIdをセットする。 */
	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	/** terminalAppIdをセットする。 */
	public void setTerminalAppId(String terminalAppId) {
		this.terminalAppId = terminalAppId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
