/*
 * Callbacks through which Share reports authorization, Weibo follow-list and share outcomes, each
 * with separate success, cancel and error methods.
 */
package com.valnovio.mm.share;

import cn.sharesdk.framework.Platform;

import com.valnovio.mm.type.SinaWeiboUser;

import java.util.List;

public interface ShareListener {
	public void authorizeCancel();

	public void authorizeComplete(Platform platform);

	public void authorizeErro();

	public void friendslistComplete(List<SinaWeiboUser> users);

	public void friendslistErro();

	public void shareCancel();

	public void shareComplete();

	public void shareErro(String erro);

}
