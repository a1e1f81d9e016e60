/*
 * Payment channels, each carrying a fixed integer code from 1 to 3.
 */
package app.model.types

enum class PayChannel constructor(private val value: Int){
    ALIPAY(1),
    WECHAT(2),
    HUAWEI(3);
    val code: Int
        get() = this.value
}
