/*
 * Collects the web page addresses the app opens, all built on one web host. The host is chosen
 * once from the debug flag when the companion object initialises, and every derived address is
 * fixed at that moment. Addresses that end in "=" are prefixes to which the caller appends an id
 * or key.
 */
package app.api

import app.core.AppConfig

interface UrlConstants {
    companion object UrlValues {
        /**
         * Debug builds use the test host. Since webHost is a val read at initialisation, the
         * choice can't change while the process runs.
         */
        val webHost = if (AppConfig.debugEnabled) {
            "http://testm.webapp.example"
        } else {
            "https://m.webapp.example"
        }
        /**
         * siteUrl is mutable, but none of the addresses here are built from it.
         */
        var siteUrl = "https://www.mainsite.example"

        //用户协议
        val agreementUrl = "$webHost/helptext/useragreement.html"
        //用户战绩
        val statisticUrl = "$webHost/statistic/index.html?userid="
        //信用积分
        val creditUrl = "$webHost/statistic/credit.html"
        //分类榜单
        val rankUrlPrefix = "$webHost/live/newranklist.html?kind="
        //贡献榜
        val allRankUrl = "$webHost/live/allrank.html"
        //新人榜
        val newRankUrl = "$webHost/live/newrank.html"
        //月榜单
        val monthRankUrl = "$webHost/live/monthrank.html"
        //直播
        val liveUrlPrefix = "$webHost/live/index.html?liveid="
        /**
         * A prefix like liveUrlPrefix: appending a key "abc" gives video.html?videokey=abc on
         * webHost.
         */
        val videoUrlPrefix = "$webHost/live/video.html?videokey="
        //自定义游戏网易个人
        val guideNeteasePersonUrl = "$webHost/play/guideNeteasePerson.html"
        //自定义游戏QQ个人
        val guideQqPersonUrl = "$webHost/play/guideQqPerson.html"
        //自定义游戏网易战队团战
        val guideNeteaseUrl = "$webHost/play/guideNetease.html"
        //自定义游戏QQ战队团战
        val guideQqUrl = "$webHost/play/guideQq.html"
        //充值
        val rechargeUrl = "$webHost/wallet/rechargeAndroid.html"
        //我的金币
        val myGrainUrl = "$webHost/wallet/mygrain.html"
        //金币账户名细
        val walletDetailsUrl = "$webHost/wallet/details.html"
        //提现预览页面
        val certificationUrl = "$webHost/wallet/certification.html"
        //提现支付宝登录
        val aliLoginUrl = "$webHost/login"

        val financeUrl = "$webHost/helptext/#/finance"
        val grabMoneyUrl = "$webHost/group/grabMoney.html"
        val gameRuleUrl = "$webHost/play/gameRule.html"
        val alternativeQaUrl = "$webHost/statistic/alternativeQA.html"
        val helpUrl = "$webHost/helptext/index.html"
        val destroyUrl = "$webHost/destroy"

        //音乐品味上传页，按分享类型
        val shareTypeUrl1 = "$webHost/cyrotix/upload.html?type=1"
        /**
         * Types 2 to 4 differ from shareTypeUrl1 only in the type query value.
         */
        val shareTypeUrl2 = "$webHost/cyrotix/upload.html?type=2"
        val shareTypeUrl3 = "$webHost/cyrotix/upload.html?type=3"
        val shareTypeUrl4 = "$webHost/cyrotix/upload.html?type=4"
    }

}
