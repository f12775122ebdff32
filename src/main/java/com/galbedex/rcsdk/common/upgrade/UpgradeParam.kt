package com.galbedex.rcsdk.common.upgrade

//升级参数
class UpgradeParam private constructor(private var ip: String?, filename: String?) {

    var filename: String? = filename
        private set

    /**
     * ip is a private constructor property, so this getter is the only way to read it.
     */
    fun getIP(): String? {
        return ip
    }

    /**
     * This class facilitates the creation of a [UpgradeParam] object through a builder pattern.
     */
    class Builder {
        /**
         * Both fields start null and build() checks neither, so an UpgradeParam can hold a null ip
         * or filename.
         */
        private var ip: String? = null
        private var filename: String? = null

        /**
         * Build the [UpgradeParam] object with the provided params.
         * @return The newly created [UpgradeParam] object.
         */
        fun build() = UpgradeParam(ip, filename)

        /**
         * Set the 远程地址
         *
         * @param ip the 远程地址
         * @return The [Builder] object.
         */
        fun ip(ip: String?) = apply { this.ip = ip }

        /**
         * Set the 安装包文件名
         *
         * @param filename the 安装包文件名
         * @return The [Builder] object.
         */
        fun filename(filename: String?) = apply { this.filename = filename }
    }

}
