// Stand-in for the game server's management API (the game and its plugin can't be had here).
// It answers the calls the app makes (see README), from state it keeps in memory, started from
// stubs/sunucu.json and a copy of the folder tree stubs/dosyalar. It is not the real server: the
// licence can't be checked here, so `ping` always reports it as not valid.
package xyz.zalsavik.sunucu

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class SunucuTaklidi(private val klasor: File = File("stubs")) {
    class Hata(val kod: Int, mesaj: String) : Exception(mesaj)

    private val veri = JSONObject(File(klasor, "sunucu.json").readText())
    private val ad = veri.getString("sunucu")
    var yetki: JSONObject = veri.getJSONObject("yetki")
    private val hesaplar = veri.getJSONArray("hesaplar").nesneler().associateBy { it.getString("kullanici") }
    val oyuncular = veri.getJSONArray("oyuncular").nesneler().associateBy { it.getString("ad") }.toMutableMap()
    val ciftci: JSONObject = veri.getJSONObject("ciftci")
    /** Sunulan güncelleme (sürüm, notlar, stubs/ içindeki APK dosyasının adı). */
    val guncelleme: JSONObject = veri.getJSONObject("guncelleme")
    private val oturumlar = mutableMapOf<String, String>()          // token -> kullanıcı
    private val dogrulamalar = mutableMapOf<String, Pair<String, String>>()   // challenge -> (kullanıcı, kod)
    private val vekiller = mutableMapOf<String, JSONObject>()       // kullanıcı -> AFK vekili
    val konsol = mutableListOf<JSONObject>()
    val sohbet = mutableListOf<JSONObject>()
    val olaylar = mutableListOf<JSONObject>()
    val cezalar = mutableListOf<JSONObject>()
    /** Taklidin kendi günlüğü: doğrulama kodları mesajla gönderilmez, buraya yazılır. */
    val gunluk = mutableListOf<String>()
    private var sonId = 0L
    private var baslangic = System.currentTimeMillis()
    var durduruldu = false
    val dosyaKoku: File = Files.createTempDirectory("zalsavik-dosyalar").toFile()
    private val rastgele = SecureRandom()
    private lateinit var http: HttpServer

    init {
        File(klasor, "dosyalar").copyRecursively(dosyaKoku)
        veri.getJSONArray("konsol").nesneler().forEach { konsolYaz(it.getString("s"), it.getString("m")) }
        veri.getJSONArray("sohbet").nesneler().forEach { mesajEkle(it) }
    }

    val adres get() = "http://127.0.0.1:${http.address.port}"

    fun baslat(port: Int = 0): SunucuTaklidi {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/app/") { karsila(it) }
        http.start()
        return this
    }

    fun durdur() = http.stop(0)

    private fun karsila(x: HttpExchange) {
        val yol = x.requestURI.path.removePrefix("/app/")
        val govde = x.requestBody.readBytes()
        val p = mutableMapOf<String, String>()
        x.requestURI.rawQuery?.split("&")?.filter { it.contains("=") }?.forEach {
            p[URLDecoder.decode(it.substringBefore("="), "UTF-8")] = URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val json = x.requestHeaders.getFirst("Content-Type")?.contains("json") == true
        if (json && govde.isNotEmpty()) JSONObject(String(govde)).let { j -> j.keys().forEach { p[it] = j.get(it).toString() } }
        var kod = 200
        var cevap: Any = try {
            synchronized(this) { isle(x.requestMethod, yol, p, if (json) null else govde, if (json) String(govde) else null, x.requestHeaders.getFirst("X-Zalsavik-Token")) }
        } catch (e: Hata) { kod = e.kod; JSONObject().put("ok", false).put("hata", e.message) }
        catch (e: Exception) { kod = 500; JSONObject().put("ok", false).put("hata", "Sunucu hatası: ${e.message}") }
        val bayt = if (cevap is ByteArray) cevap else cevap.toString().toByteArray()
        x.responseHeaders.add("Content-Type", if (cevap is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        x.sendResponseHeaders(kod, if (bayt.isEmpty()) -1 else bayt.size.toLong())
        x.responseBody.use { it.write(bayt) }
    }

    private fun isle(yontem: String, yol: String, p: Map<String, String>, ham: ByteArray?, jsonGovde: String?, token: String?): Any {
        when (yol) {
            "ping" -> return JSONObject().put("sunucu", ad).put("lisans", false).put("lisans_hata", veri.getString("lisans_hata"))
            "giris" -> return giris(p["kullanici"] ?: p["ad"] ?: "", p["sifre"] ?: "")
            "giris-dogrula" -> {
                val (k, dogru) = dogrulamalar[p["challenge"]] ?: throw Hata(400, "Doğrulama süresi doldu, yeniden giriş yap")
                if (p["kod"] != dogru) throw Hata(400, "Kod hatalı")
                dogrulamalar.remove(p["challenge"])
                return oturumAc(k)
            }
            "guncelleme/apk" -> return File(klasor, guncelleme.getString("dosya")).readBytes()
        }
        val kullanici = oturumlar[token ?: ""] ?: throw Hata(401, "Oturum geçersiz, yeniden giriş yap")
        fun izin(i: String) { if (!izinVar(kullanici, i)) throw Hata(403, "Bu işlem için yetkin yok") }
        return when (yol) {
            "durum" -> durum(kullanici)
            "ben" -> JSONObject().put("lisans_id", "").put("lisans_bitis", 0).put("rol_adi", rolu(kullanici).getString("ad"))
            "cikis" -> { oturumlar.remove(token); tamam() }
            "guncelleme" -> JSONObject(guncelleme.toString()).apply { remove("dosya") }
            "yonetim/sureci" -> { izin("guc"); sureci(kullanici, p["islem"]) }
            "yonetim/duyuru" -> { izin("duyuru"); duyuru(kullanici, p["mesaj"] ?: "") }
            "konsol" -> { izin("konsol"); kayitlar(konsol, p["son"], "satirlar") }
            "komut" -> { izin("konsol"); JSONObject().put("mesaj", komut(kullanici, p["c"] ?: "")) }
            "sohbet" -> { izin("sohbet"); kayitlar(sohbet, p["son"], "mesajlar") }
            "sohbet/gonder" -> {
                izin("sohbet_yaz")
                val sunucuAdina = p["sunucu"] == "1"
                if (sunucuAdina) izin("duyuru")
                mesajEkle(JSONObject().put("tur", "sohbet").put("ad", if (sunucuAdina) ad else kullanici)
                    .put("plat", if (sunucuAdina) "" else "Mobil").put("m", p["m"] ?: ""))
                konsolYaz("INFO", (if (sunucuAdina) "[Server] " else "$kullanici » ") + p["m"])
                tamam()
            }
            "ceza" -> { izin("ceza"); ceza(kullanici, p) }
            "oyuncular" -> {
                izin("oyuncular")
                JSONObject().put("oyuncular", JSONArray(cevrimici().map { o ->
                    JSONObject().put("ad", o.getString("ad")).put("plat", o.getString("plat")).put("ekip", o.optString("ekip"))
                        .put("rol", rolu(o.getString("ad")).getString("id")).put("yer", o.optString("yer")).put("ping", o.optInt("ping"))
                        .put("gun", o.optString("gun")).put("seyehat", o.optString("seyehat"))
                }))
            }
            "oyuncu" -> {
                izin("oyuncular")
                val o = oyuncular[p["ad"]] ?: throw Hata(404, "Oyuncu bulunamadı: ${p["ad"]}")
                JSONObject(o.toString()).put("rol", rolu(o.getString("ad")).getString("id"))
            }
            "gruplar" -> JSONObject().put("gruplar", veri.getJSONArray("verilebilir_gruplar")).put("tum", veri.getJSONArray("tum_gruplar"))
            "rutbe" -> { izin("rutbe"); rutbe(kullanici, p["oyuncu"] ?: p["ad"] ?: "", p["rutbe"] ?: p["grup"] ?: "", p["sure"] ?: "0") }
            "gorunum" -> { izin("izle"); gorunum(p["ad"] ?: "", (p["r"] ?: "16").toInt()) }
            "vekil/durum" -> { izin("oyunagir"); vekil(kullanici) }
            "vekil/baslat" -> {
                izin("oyunagir")
                val simdi = System.currentTimeMillis()
                vekiller[kullanici] = JSONObject().put("baslangic", simdi)
                    .put("bitis", simdi + veri.getLong("vekil_sure_saat") * 3_600_000)
                konsolYaz("INFO", "_AFK_$kullanici adasına bağlanıyor")
                vekil(kullanici)
            }
            "vekil/durdur" -> {
                izin("oyunagir")
                if (vekiller.remove(kullanici) != null) olay("cikis", "_AFK_$kullanici", "Mobil", "")
                tamam()
            }
            "ciftci" -> { izin("ciftci"); ciftciDurumu() }
            "ciftci/sat" -> { izin("ciftci"); ciftciSat(p["m"], (p["n"] ?: "0").toInt()) }
            "ciftci/ayar" -> { izin("ciftci"); ciftciAyar(p["a"] ?: "", p["v"] == "1") }
            "dosya/liste" -> { izin("dosya"); dosyaListe(p["yol"] ?: "/") }
            "dosya/indir" -> {
                izin("dosya")
                dosya(p["yol"] ?: "").takeIf { it.isFile }?.readBytes() ?: throw Hata(404, "Dosya bulunamadı")
            }
            "dosya/yukle" -> { izin("dosya"); dosyaYukle(kullanici, p["yol"] ?: "", ham ?: ByteArray(0)) }
            "yetki" -> {
                if (rolu(kullanici).getString("id") != "sahip") throw Hata(403, "Yalnızca sunucu sahibi")
                if (yontem == "POST") yetkiKaydet(kullanici, JSONObject(jsonGovde ?: "{}")) else yetki
            }
            else -> throw Hata(404, "Bilinmeyen çağrı: $yol")
        }
    }

    // ---- oturum ve yetki ----
    private fun giris(k: String, sifre: String): JSONObject {
        val h = hesaplar[k]
        if (h == null || h.getString("sifre") != sifre) throw Hata(401, "Kullanıcı adı veya şifre hatalı")
        val giris = yetki.getJSONObject("giris")
        val gruplar = h.getJSONArray("gruplar").metinler()
        if (!giris.getBoolean("herkes") && rolu(k).getString("id") == "oyuncu" &&
            gruplar.none { it in giris.getJSONArray("gruplar").metinler() }) throw Hata(403, "Bu sunucuda uygulamaya giriş iznin yok")
        if (h.optBoolean("kod")) {
            val challenge = UUID.randomUUID().toString()
            val kod = "%06d".format(rastgele.nextInt(1_000_000))
            dogrulamalar[challenge] = k to kod
            gunlukYaz("Discord DM yerine: $k için doğrulama kodu $kod")
            return JSONObject().put("dogrulama", true).put("challenge", challenge)
        }
        return oturumAc(k)
    }

    private fun oturumAc(k: String): JSONObject {
        val token = UUID.randomUUID().toString()
        oturumlar[token] = k
        konsolYaz("INFO", "$k uygulamaya giriş yaptı")
        return oturumBilgisi(k).put("token", token).put("ad", k)
    }

    private fun oturumBilgisi(k: String): JSONObject {
        val r = rolu(k)
        return JSONObject().put("rol", r.getString("id")).put("rol_adi", r.getString("ad")).put("sunucu", ad)
            .put("izinler", r.getJSONArray("izinler"))
    }

    private fun gruplari(k: String): List<String> =
        (hesaplar[k]?.getJSONArray("gruplar") ?: oyuncular[k]?.optJSONArray("gruplar") ?: JSONArray()).metinler()

    /** Gruplarından yukarıdan aşağı ilk eşleşen rol; yoksa "oyuncu". */
    fun rolu(k: String): JSONObject {
        val g = gruplari(k)
        val roller = yetki.getJSONArray("roller").nesneler()
        return roller.firstOrNull { r -> r.getString("id") != "oyuncu" && r.getJSONArray("gruplar").metinler().any { it in g } }
            ?: roller.first { it.getString("id") == "oyuncu" }
    }

    private fun izinVar(k: String, i: String): Boolean = rolu(k).let { it.getString("id") == "sahip" || i in it.getJSONArray("izinler").metinler() }

    private fun yetkiKaydet(k: String, y: JSONObject): JSONObject {
        val bilinen = yetki.getJSONArray("izin_listesi").nesneler().map { it.getString("id") }.toSet()
        val giris = y.optJSONObject("giris") ?: throw Hata(400, "Giriş kuralı eksik")
        if (!giris.has("herkes") || giris.optJSONArray("gruplar") == null) throw Hata(400, "Giriş kuralı eksik")
        val roller = y.optJSONArray("roller")?.nesneler() ?: throw Hata(400, "Roller eksik")
        for (r in roller) {
            if (r.optString("id").isEmpty() || r.optString("ad").isEmpty() || r.optJSONArray("gruplar") == null)
                throw Hata(400, "Rolün kimliği, adı ve grupları olmalı")
            val izinler = r.optJSONArray("izinler") ?: throw Hata(400, "${r.getString("ad")}: izinler eksik")
            izinler.metinler().firstOrNull { it !in bilinen }?.let { throw Hata(400, "Bilinmeyen izin: $it") }
        }
        if (roller.none { it.getString("id") == "oyuncu" }) throw Hata(400, "\"oyuncu\" rolü silinemez")
        yetki = JSONObject(y.toString()).put("izin_listesi", yetki.getJSONArray("izin_listesi"))
        konsolYaz("INFO", "$k yetki ayarlarını değiştirdi")
        return oturumBilgisi(k).put("ok", true).put("yetki", yetki)
    }

    // ---- durum, yönetim, kayıtlar ----
    private fun durum(k: String): JSONObject {
        val simdi = System.currentTimeMillis()
        val rt = Runtime.getRuntime()
        val yuk = (ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)?.processCpuLoad ?: -1.0
        return oturumBilgisi(k).put("cevrimici", cevrimici().size)
            .put("gardiyan_saat", olaylar.count { it.getString("tur") == "gardiyan" && it.getLong("t") > simdi - 3_600_000 })
            .put("son", JSONArray(olaylar.takeLast(20))).put("vekil", vekiller.containsKey(k))
            .put("tps", if (durduruldu) 0.0 else veri.getDouble("tps"))
            .put("ram", (rt.totalMemory() - rt.freeMemory()) / 1_048_576).put("ram_max", rt.maxMemory() / 1_048_576)
            .put("cpu", if (yuk < 0) -1 else Math.round(yuk * 100)).put("acik_ms", simdi - baslangic)
    }

    private fun sureci(k: String, islem: String?): JSONObject {
        when (islem) {
            "restart" -> {
                konsolYaz("WARN", "$k sunucuyu yeniden başlatıyor (restarting)")
                konsolYaz("INFO", "Stopping server, restarting…")
                baslangic = System.currentTimeMillis(); durduruldu = false
                konsolYaz("INFO", "Done! Sunucu yeniden başladı")
            }
            "stop" -> { durduruldu = true; konsolYaz("WARN", "$k sunucuyu durdurdu: Stopping the server") }
            else -> throw Hata(400, "Bilinmeyen işlem: $islem")
        }
        return tamam()
    }

    private fun duyuru(k: String, mesaj: String): JSONObject {
        if (mesaj.isBlank()) throw Hata(400, "Duyuru boş olamaz")
        mesajEkle(JSONObject().put("tur", "sohbet").put("ad", ad).put("plat", "").put("m", mesaj))
        konsolYaz("INFO", "[Duyuru] $mesaj ($k)")
        return tamam()
    }

    private fun kayitlar(l: List<JSONObject>, son: String?, alan: String): JSONObject {
        val n = son?.toLongOrNull() ?: 0
        return JSONObject().put(alan, JSONArray(l.filter { it.getLong("id") > n })).put("son", l.lastOrNull()?.getLong("id") ?: n)
    }

    fun konsolYaz(s: String, m: String) { konsol.add(JSONObject().put("id", ++sonId).put("t", System.currentTimeMillis()).put("s", s).put("m", m)) }

    fun mesajEkle(m: JSONObject) {
        sohbet.add(JSONObject(m.toString()).put("id", ++sonId).put("t", System.currentTimeMillis()))
        if (m.getString("tur") != "sohbet") olay(m.getString("tur"), m.getString("ad"), m.optString("plat"), m.optString("m"))
    }

    private fun olay(tur: String, kim: String, plat: String, m: String) {
        olaylar.add(JSONObject().put("t", System.currentTimeMillis()).put("tur", tur).put("ad", kim).put("plat", plat).put("m", m))
    }

    private fun gunlukYaz(s: String) { gunluk.add(s); println("[sunucu taklidi] $s") }

    private fun komut(k: String, c: String): String {
        konsolYaz("INFO", "$k komut çalıştırdı: /$c")
        val parca = c.trim().split(" ")
        val cevap = when (parca[0]) {
            "list" -> "${cevrimici().size} oyuncu çevrimiçi (en fazla 50): " + cevrimici().joinToString(", ") { it.getString("ad") }
            "tps" -> "TPS (1d, 5d, 15d): " + List(3) { if (durduruldu) 0.0 else veri.getDouble("tps") }.joinToString(", ")
            "save-all" -> "Dünya kaydedildi"
            "say" -> parca.drop(1).joinToString(" ").also {
                mesajEkle(JSONObject().put("tur", "sohbet").put("ad", ad).put("plat", "").put("m", it))
            }.let { "[Server] $it" }
            "spawn" -> {
                val o = oyuncular[parca.getOrNull(1)]?.takeIf { it.optBoolean("cevrimici") }
                    ?: throw Hata(400, "Komut uygulanamadı: ${parca.getOrNull(1) ?: ""} çevrimiçi değil")
                o.put("yer", "Spawn").put("x", 0).put("z", 0)
                "${o.getString("ad")} spawna ışınlandı"
            }
            "zalsavik" -> if (parca.getOrNull(1) == "yenile") "ZalsaVikCore yapılandırması yeniden yüklendi" else null
            "is" -> if (c.trim() == "is admin recalc *") "Tüm adaların seviyesi yeniden hesaplanıyor" else null
            else -> null
        } ?: run { konsolYaz("WARN", "Unknown command: /$c"); throw Hata(400, "Bilinmeyen komut: $c") }
        konsolYaz("INFO", cevap)
        return cevap
    }

    private fun ceza(k: String, p: Map<String, String>): JSONObject {
        val tur = p["tur"] ?: ""
        if (tur !in listOf("warn", "tempmute", "kick", "tempban")) throw Hata(400, "Bilinmeyen ceza: $tur")
        val o = oyuncular[p["ad"]] ?: throw Hata(404, "Oyuncu bulunamadı: ${p["ad"]}")
        cezalar.add(JSONObject().put("tur", tur).put("ad", o.getString("ad")).put("sure", p["sure"]).put("sebep", p["sebep"]).put("veren", k))
        konsolYaz("INFO", "$k → ${o.getString("ad")}: $tur ${p["sure"]} (${p["sebep"]})")
        if (tur == "kick" || tur == "tempban") {
            o.put("cevrimici", false).put("son", System.currentTimeMillis())
            mesajEkle(JSONObject().put("tur", "cikis").put("ad", o.getString("ad")).put("plat", o.getString("plat")).put("m", "sunucudan atıldı"))
        }
        return tamam()
    }

    private fun rutbe(k: String, kime: String, grup: String, sure: String): JSONObject {
        val o = oyuncular[kime] ?: throw Hata(404, "Oyuncu bulunamadı: $kime")
        if (grup != "default" && grup !in veri.getJSONArray("verilebilir_gruplar").metinler()) throw Hata(400, "Bu rütbe verilemez: $grup")
        if (!o.optBoolean("cevrimici")) return JSONObject().put("algilandi", false)
        o.put("gruplar", JSONArray(listOf(grup)))
        val gun = sure.removeSuffix("d").toLongOrNull() ?: 0
        o.put("rutbe_bitis", if (gun > 0) System.currentTimeMillis() + gun * 86_400_000 else 0)
        konsolYaz("INFO", "$k, $kime oyuncusuna $grup rütbesini verdi (${if (gun > 0) "$gun gün" else "süresiz"})")
        return JSONObject().put("algilandi", true)
    }

    private fun cevrimici(): List<JSONObject> {
        val simdi = System.currentTimeMillis()
        return oyuncular.values.filter { it.optBoolean("cevrimici") } + vekiller.filter { oyunda(it.value, simdi) }.map { (k, _) ->
            JSONObject().put("ad", "_AFK_$k").put("plat", "Mobil").put("ekip", "Oyuncu").put("yer", "Ada · $k").put("ping", 0)
                .put("gun", "").put("seyehat", "AFK").put("x", 0).put("z", 0)
        }
    }

    // ---- oyuna gir (AFK vekili) ----
    private fun oyunda(v: JSONObject, simdi: Long) = simdi - v.getLong("baslangic") >= veri.getLong("vekil_baglanma_ms")

    private fun vekil(k: String): JSONObject {
        val v = vekiller[k] ?: return JSONObject().put("aktif", false).put("oyunda", false)
        val simdi = System.currentTimeMillis()
        if (simdi > v.getLong("bitis")) { vekiller.remove(k); return vekil(k) }
        val oyunda = oyunda(v, simdi)
        if (oyunda && !v.optBoolean("girdi")) { v.put("girdi", true); olay("giris", "_AFK_$k", "Mobil", "") }
        return JSONObject(v.toString()).apply { remove("girdi") }.put("aktif", true).put("oyunda", oyunda)
            .put("yer", if (oyunda) "Ada · $k" else "")
    }

    // ---- görünüm: oyuncunun çevresindeki küçük dünya ----
    private fun gorunum(kim: String, r: Int): JSONObject {
        val o = cevrimici().firstOrNull { it.getString("ad") == kim } ?: throw Hata(404, "$kim çevrimiçi değil")
        val ox = o.optInt("x"); val oz = o.optInt("z")
        val bloklar = JSONArray()
        fun blok(x: Int, y: Int, z: Int, c: Int) { bloklar.put(x).put(y).put(z).put(c) }
        for (x in -r..r) for (z in -r..r) {
            val wx = ox + x; val wz = oz + z
            val h = ((Math.sin(wx / 6.0) + Math.cos(wz / 5.0)) * 1.5).toInt() - 1
            if (h < -2) blok(x, -2, z, 4) else { blok(x, h, z, 0); blok(x, h - 1, z, 1) }
            if (Math.floorMod(wx, 11) == 0 && Math.floorMod(wz, 11) == 0) for (y in h + 1..h + 4) blok(x, y, z, 3)
        }
        // oyuncunun üstünde bir çatı: kesit (Çatı yok / Çatı var) onu kesip gösterir
        for (x in -2..2) for (z in -2..2) blok(x, 5, z, 2)
        val varliklar = JSONArray()
        cevrimici().forEach { p ->
            val dx = p.optInt("x") - ox; val dz = p.optInt("z") - oz
            if (Math.abs(dx) <= r && Math.abs(dz) <= r)
                varliklar.put(JSONObject().put("x", dx).put("y", 0).put("z", dz).put("ben", p === o || p.getString("ad") == kim).put("oyuncu", true).put("ad", p.getString("ad")))
        }
        varliklar.put(JSONObject().put("x", 2).put("y", 0).put("z", 3).put("ben", false).put("oyuncu", false).put("ad", "İnek"))
        return JSONObject().put("r", r).put("palet", JSONArray(listOf(0x5BA33B, 0x8B5A2B, 0x9E6B3F, 0x6B4F2A, 0x3366CC)))
            .put("bloklar", bloklar).put("varliklar", varliklar)
    }

    // ---- ada çiftçisi ----
    private fun urunler() = ciftci.getJSONArray("urunler").nesneler()

    private fun deger(u: JSONObject, n: Int) = n * u.getDouble("birim") * ciftci.getInt("oran") / 100

    private fun ciftciDurumu(): JSONObject = JSONObject(ciftci.toString())
        .put("depoda", urunler().sumOf { it.getInt("adet") })
        .put("toplam_deger", Math.round(urunler().filter { !it.getBoolean("kilitli") }.sumOf { deger(it, it.getInt("adet")) }))

    private fun ciftciSat(m: String?, n: Int): JSONObject {
        val secilen = if (m == null || m == "*" || m.isEmpty()) urunler() else
            listOf(urunler().firstOrNull { it.getString("m") == m } ?: throw Hata(404, "Ürün bulunamadı: $m"))
        var satilan = 0; var kazanc = 0.0; var kilitli = false
        for (u in secilen) {
            if (u.getBoolean("kilitli")) { kilitli = kilitli || u.getInt("adet") > 0; continue }
            val adet = u.getInt("adet")
            val s = if (n <= 0) adet else minOf(n, adet)
            u.put("adet", adet - s); satilan += s; kazanc += deger(u, s)
        }
        konsolYaz("INFO", "Çiftçi: $satilan ürün satıldı (+${Math.round(kazanc)} TL)")
        return JSONObject().put("satilan", satilan).put("kazanc", Math.round(kazanc)).put("kilitli_kaldi", kilitli)
    }

    private fun ciftciAyar(a: String, v: Boolean): JSONObject {
        when {
            a == "acik" -> ciftci.put("acik", v)
            a == "oto_satis" || a == "oto_oldurme" -> {
                if (!ciftci.getBoolean("${a}_izin")) throw Hata(403, "Bu ayar VIP gerektirir")
                ciftci.put(a, v)
            }
            a.startsWith("kapali:") -> (urunler().firstOrNull { it.getString("m") == a.removePrefix("kapali:") }
                ?: throw Hata(404, "Ürün bulunamadı")).put("kapali", v)
            else -> throw Hata(400, "Bilinmeyen ayar: $a")
        }
        return tamam()
    }

    // ---- dosyalar ----
    private fun duzgunYol(yol: String): String {
        val parcalar = ArrayDeque<String>()
        yol.split("/").forEach { if (it == "..") parcalar.removeLastOrNull() else if (it.isNotEmpty() && it != ".") parcalar.addLast(it) }
        return "/" + parcalar.joinToString("/")
    }

    fun dosya(yol: String) = File(dosyaKoku, duzgunYol(yol))

    private fun dosyaListe(yol: String): JSONObject {
        val d = dosya(yol)
        if (!d.isDirectory) throw Hata(404, "Klasör bulunamadı: $yol")
        val ogeler = (d.listFiles() ?: arrayOf()).sortedWith(compareBy({ !it.isDirectory }, { it.name })).map { f ->
            JSONObject().put("ad", f.name).put("tur", if (f.isDirectory) "KLASOR" else "DOSYA").put("klasor", f.isDirectory)
                .put("boyut", if (f.isDirectory) 0 else f.length()).put("t", f.lastModified())
                .put("oge", if (f.isDirectory) f.list()?.size ?: 0 else 0)
        }
        return JSONObject().put("yol", duzgunYol(yol)).put("ogeler", JSONArray(ogeler))
    }

    private fun dosyaYukle(k: String, yol: String, icerik: ByteArray): JSONObject {
        val f = dosya(yol)
        if (duzgunYol(yol) == "/" || !f.parentFile.isDirectory) throw Hata(400, "Yüklenecek klasör yok: $yol")
        if (f.isFile) {
            val yedek = File(dosyaKoku, "yedekler-uygulama/${SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())}-${f.name}")
            yedek.parentFile.mkdirs()
            Files.copy(f.toPath(), yedek.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        f.writeBytes(icerik)
        konsolYaz("INFO", "$k dosya yükledi: ${duzgunYol(yol)}")
        return tamam()
    }

    private fun tamam() = JSONObject().put("ok", true)
}

fun JSONArray.nesneler(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun JSONArray.metinler(): List<String> = (0 until length()).map { getString(it) }

/** Taklidi tek başına çalıştırır: `java ... xyz.zalsavik.sunucu.SunucuTaklidiKt [port]`. */
fun main(args: Array<String>) {
    val s = SunucuTaklidi().baslat(args.firstOrNull()?.toInt() ?: 26035)
    println("Sunucu taklidi ${s.adres} adresinde")
}
