package shop.mtf520wf.i00tlwlrlh.fragments

/** 从接口拉取最新签到状态 */
internal suspend fun ShareFragment.fetchLatestSignState(): ShareFragment.SignState? =
    fetchSignState()
