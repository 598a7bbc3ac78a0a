package xyz.zalsavik.yonetim

internal suspend fun dahaEkraniCikis(cikis: () -> Unit) {
    // Sunucudaki oturumu sonlandır; istek başarısız olsa da çıkış yapılır.
    try { Api.get("cikis") } catch (e: ApiHata) {}
    cikis()
}
