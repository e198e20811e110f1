package norvivex.servidor;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

/*
 * Servidor sustituto (stand-in) de la intranet, el helpdesk y las nominas. HTTPS en 127.0.0.1:443,
 * todos los hosts (ver stubs/hosts) -> este proceso. Certificado: stubs/servidor.p12 (PKCS12, clave "norvivex").
 * Arranque: Servidor.arranca() (una vez por JVM). Datos iniciales: stubs/datos/*.json; estado en memoria.
 *
 * === 1. Intranet, estilo Elgg REST ===================================================================
 * URL: https://<host intranet>/services/api/rest/json/?method=M&param=...   (Utilidades.urlbase + "method=...")
 * Los parametros van en la query o en un cuerpo POST application/x-www-form-urlencoded (se mezclan).
 * Respuesta: {"status":0,"result":...}. Todo metodo con auth_token responde {"status":-1,"message":"token invalido"}
 * si el token es desconocido. Los ids de usuario son "username"; el token identifica al usuario.
 *  auth.gettoken       email, password            -> result {token, username, type}  ("0" empleado del directorio, "1" externo)
 *                                                    clave o email erroneos: {"status":-1,"message":"..."}
 *  user.get            auth_token, username       -> result Usuario (campos de norvivex.ltc.Usuario; password nunca se envia)
 *  users.changed       auth_token, since (unix s, vacio=todos), offset, limit
 *                                                 -> {"status":0,"total":N,"result":[Usuario]} usuarios con
 *                                                    last_update_profile (unix s) > since, pagina offset/limit
 *  user.status         auth_token, username       -> result {status, status_text}   (status "-1" = usuario dado de baja)
 *  user.avatar.upload  auth_token; cuerpo POST = bytes de la imagen (image/jpeg)
 *                                                 -> result true; sube last_update_profile a ahora; la imagen se sirve en
 *                                                    /mod/profile/icondirect.php?guid=<guid>
 *  user.avatar.isdefault auth_token               -> result true si el usuario no ha subido foto
 *  reel.public         lang                       -> result [ElementoReel]
 *  reel.private        auth_token                 -> result [ReelPrivado]
 *  menu.public         lang                       -> result [MenuPrivado]
 *  menu.private        auth_token                 -> result [MenuPrivado]
 *      MenuPrivado = mismos campos que ElementoReel: {name, idStats, type, content_url, image_url, content_APPext}
 *      ElementoReel.type / MenuPrivado.type: "url" (visor web, content_url), "app" (content_APPext), "video" (content_url),
 *      "login", "infogrupo", "notificaciones", "nominas", "ticketing", "autenticador", "impresora", "drive", "logout"
 *  favorites.get       auth_token                 -> result {buttons:[idStats], contacts:[username]}
 *  favorites.edit      auth_token; cuerpo POST JSON {"type":0|1,"id":"...","action":"add"|"delete"}
 *                      (type 0 contacto -> contacts, 1 boton -> buttons)   -> {"status":0,"message":"add"|"delete"}
 *  countries.get       auth_token                 -> result [{codigo, pais}]
 *  company.get         lang                       -> result {web, empresa, video, headquarters:[{name,dir,telf,mail}],
 *                                                    social:[{image_url,idStats,content_url}]}
 *  android_open_in_external_app  lang, app        -> {"status":1,"message":["prefijo de URL que se abre fuera", ...]}
 *  version.check       tipo ("0" publica, "1" intranet) -> result {version, code (int versionCode), url, forzar (bool)}
 *  push.register       user ("guest" o username), token (FCM), platform   -> result true (queda registrado)
 *  push.statistic      id_push, userId, tiempo_recepcion                  -> result true (queda registrado)
 *  stats.event         event, params (JSON de un objeto, opcional), username (opcional) -> result true (queda registrado)
 *  pass.details        auth_token                 -> result ResultPassDetails {vcard, logo_url, logo_url_android,
 *                                                    background_color, passDetails:[{label,key,value}], icon_url_android}
 * Otras rutas de los hosts de la intranet:
 *  GET  /mod/webservices/helpdesk.json            -> [DataHelpDesk {id, path, description, sort, icono}]
 *  GET  /mod/profile/icondirect.php?size=&guid=&t= -> image/jpeg subida, o la imagen por defecto (image/png)
 *  POST /action/login  (form: email, password)    -> OK: 200 text/html "<html><body>...</body></html>" + Set-Cookie Elgg=<sesion>
 *                                                    error: 401 sin cuerpo
 *  GET  cualquier otra ruta (cualquier host)      -> 200 pagina HTML sencilla con el host, la ruta y el usuario de la cookie
 *
 * === 2. Ticketing (estilo ProactivaNET), raiz https://helpdesk.example/api/ =============================
 *  POST token   form grant_type=client_credentials&client_id=norvivex-app&client_secret=norvivex-secreto
 *               -> {"access_token":"...","token_type":"bearer","expires_in":3600}; credenciales malas: 401
 *  Las demas llevan la cabecera "Authorization: Bearer <access_token>"; token desconocido: 401.
 *  GET  Types?incident=true|false  -> [TiposTicketing {Id, Name, Sort, Inactive}] (incidencias incluyen el tipo INTRANET
 *                                     a83aa6ac-d92c-41c6-9787-838c5d173ae3)
 *  GET  Categories?path=<ruta>     -> [TiposTicketing] categorias cuya ruta (campo extra Path) empieza por <ruta>
 *  GET  Impacts                    -> [TiposTicketing]
 *  GET  Urgencies                  -> [TiposTicketing]
 *  GET  Types/<Id>, Categories/<Id>, Impacts/<Id>, Urgencies/<Id> -> TiposTicketing (su Name); 404 si no existe
 *  GET  Users?email=<email>        -> [{Id, Name, Email}] (vacio si no existe)
 *  GET  Technician                 -> {Id, Name} (la cuenta de servicio; PawSvcAuthUsers_idCreator)
 *  POST Incidents  cuerpo JSON Incidencia {Title, Description, CreationDate, PawSvcAuthUsers_idCreator, PanUsers_idSource,
 *                  PadTypes_id, PadCategories_id, PadImpacts_id, PadUrgencies_id}
 *                  -> 201 DatosIncidencia {Id, Title, Code ("INC-00n"/"SOL-00n"), CreationDate, Status ("Registrada"),
 *                     EstimatedDate, ResolutionDate, Description, PadTypes_id, PadCategories_id, PadImpacts_id,
 *                     PadUrgencies_id, PanUsers_idSource}
 *  GET  Incidents?PanUsers_idSource=<Id> -> [DatosIncidencia] de ese usuario (las del fichero y las creadas)
 *
 * === 3. Nominas (estilo Azure API Management), raiz https://nominas.example/api/ =========================
 *  Cabecera "Ocp-Apim-Subscription-Key: norvivex-nominas" (si falta o es otra: 401).
 *  GET  nominas/<email>/first  -> [{date:"yyyy/M", name, fileNomina:null}] la primera nomina ([] si no tiene)
 *  GET  nominas/<email>/last   -> igual, la ultima
 *  GET  nominas/<email>/<yyyy>/<M> -> [{date, name (fichero .pdf), fileNomina (PDF en base64)}] de ese mes
 */
public class Servidor {
    static final String DATOS = "stubs/datos/", CLAVE = "norvivex", CLAVE_NOMINAS = "norvivex-nominas";
    static final Set<String> CON_TOKEN = new HashSet<>(Arrays.asList("user.get", "users.changed", "user.status", "user.avatar.upload",
            "user.avatar.isdefault", "reel.private", "menu.private", "favorites.get", "favorites.edit", "countries.get", "pass.details"));
    static HttpsServer servidor;
    static JsonArray usuarios, tickets;
    static JsonObject datosFavoritos, reels, menus, empresa, enlaces, versiones, pkpass, ticketing, nominas;
    static JsonElement paises, helpdesk;
    static byte[] avatarDefecto;
    static final Map<String, String> tokens = new ConcurrentHashMap<>(), sesiones = new ConcurrentHashMap<>();
    static final Set<String> tokensTicketing = ConcurrentHashMap.newKeySet();
    static final Map<String, byte[]> avatares = new ConcurrentHashMap<>();
    /** Estado registrado, legible por las pruebas: push por token FCM, estadisticas de push y eventos. */
    public static final Map<String, JsonObject> registrosPush = new ConcurrentHashMap<>();
    public static final List<JsonObject> estadisticasPush = new CopyOnWriteArrayList<>(), estadisticas = new CopyOnWriteArrayList<>();

    /** Arranca el servidor una sola vez por JVM (idempotente). */
    public static synchronized void arranca() {
        if (servidor != null) return;
        try {
            usuarios = lee("usuarios.json").getAsJsonArray();
            datosFavoritos = lee("favoritos.json").getAsJsonObject();
            reels = lee("reels.json").getAsJsonObject();
            menus = lee("menus.json").getAsJsonObject();
            empresa = lee("empresa.json").getAsJsonObject();
            enlaces = lee("enlaces.json").getAsJsonObject();
            versiones = lee("version.json").getAsJsonObject();
            pkpass = lee("pkpass.json").getAsJsonObject();
            ticketing = lee("ticketing.json").getAsJsonObject();
            tickets = ticketing.getAsJsonArray("tickets");
            nominas = lee("nominas.json").getAsJsonObject();
            paises = lee("paises.json");
            helpdesk = lee("helpdesk.json");
            avatarDefecto = Files.readAllBytes(Paths.get(DATOS + "avatar_defecto.png"));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/servidor.p12")) { ks.load(in, CLAVE.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, CLAVE.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "servidor"); t.setDaemon(true); return t; }));
            s.createContext("/", Servidor::atiende);
            // El hilo despachador hereda el caracter daemon del hilo que llama a start(): asi no impide que la JVM termine
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
            servidor = s;
            System.out.println("[servidor] escuchando en https://127.0.0.1:443");
        } catch (Exception e) {
            throw new RuntimeException("No arranca el servidor sustituto", e);
        }
    }

    static JsonElement lee(String f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATOS + f)), StandardCharsets.UTF_8));
    }

    static void atiende(HttpExchange ex) throws IOException {
        int codigo = 500;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String ruta = ex.getRequestURI().getPath();
            byte[] cuerpo = ex.getRequestBody().readAllBytes();
            Map<String, String> p = parametros(ex.getRequestURI().getRawQuery());
            String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (tipo.contains("x-www-form-urlencoded")) p.putAll(parametros(new String(cuerpo, StandardCharsets.UTF_8)));
            if (host.startsWith("helpdesk.")) codigo = ticketing(ex, ruta.replaceFirst("^/api/?", ""), p, cuerpo);
            else if (host.startsWith("nominas.")) codigo = nominas(ex, ruta.replaceFirst("^/api/nominas/?", ""));
            else if (ruta.startsWith("/services/api/rest/json")) codigo = json(ex, 200, intranet(p.getOrDefault("method", ""), p, cuerpo));
            else if (ruta.equals("/mod/webservices/helpdesk.json")) codigo = json(ex, 200, helpdesk);
            else if (ruta.matches(".*\\.(png|jpe?g|gif)$")) codigo = responde(ex, 404, "text/plain", new byte[0]); // sin arte de los botones
            else if (ruta.equals("/mod/profile/icondirect.php")) {
                byte[] img = avatares.getOrDefault(p.getOrDefault("guid", ""), avatarDefecto);
                codigo = responde(ex, 200, img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
            } else if (ruta.equals("/action/login")) {
                JsonObject u = compruebaClave(p.get("email") != null ? p.get("email") : p.get("username"), p.get("password"));
                if (u == null) codigo = responde(ex, 401, "text/html", new byte[0]);
                else {
                    String sesion = UUID.randomUUID().toString();
                    sesiones.put(sesion, texto(u, "name"));
                    ex.getResponseHeaders().add("Set-Cookie", "Elgg=" + sesion + "; Path=/; Secure");
                    codigo = pagina(ex, host, "/", texto(u, "name"));
                }
            } else {
                String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
                String sesion = cookie.replaceAll("^.*Elgg=([^;]*).*$", "$1");
                codigo = pagina(ex, host, ruta, cookie.contains("Elgg=") ? sesiones.get(sesion) : null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            responde(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("[servidor] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + codigo);
    }

    // ---- Intranet (Elgg REST)
    static JsonObject intranet(String m, Map<String, String> p, byte[] cuerpo) {
        JsonObject r = new JsonObject();
        String username = tokens.get(p.getOrDefault("auth_token", ""));
        if (CON_TOKEN.contains(m) && username == null) return error(-1, "token invalido");
        JsonObject yo = username == null ? null : usuario(username);
        String lang = p.getOrDefault("lang", yo != null ? texto(yo, "language") : "es");
        r.addProperty("status", 0);
        switch (m) {
            case "auth.gettoken": {
                JsonObject u = compruebaClave(p.get("email") != null ? p.get("email") : p.get("username"), p.get("password"));
                if (u == null) return error(-1, "Usuario o clave incorrectos");
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, texto(u, "username"));
                JsonObject t = new JsonObject();
                t.addProperty("token", token);
                t.addProperty("username", texto(u, "username"));
                t.addProperty("type", texto(u, "type"));
                r.add("result", t);
                break;
            }
            case "user.get": {
                JsonObject u = usuario(p.getOrDefault("username", username));
                if (u == null) return error(-2, "usuario desconocido");
                r.add("result", publico(u));
                break;
            }
            case "users.changed": {
                long desde = numero(p.get("since"), 0);
                int offset = (int) numero(p.get("offset"), 0), limit = (int) numero(p.get("limit"), 200);
                JsonArray todos = new JsonArray(), pagina = new JsonArray();
                for (JsonElement e : usuarios) {
                    JsonObject u = e.getAsJsonObject();
                    if (!(u.has("directorio") && !u.get("directorio").getAsBoolean()) && numero(texto(u, "last_update_profile"), 0) > desde) todos.add(publico(u));
                }
                for (int i = offset; i < todos.size() && i < offset + limit; i++) pagina.add(todos.get(i));
                r.addProperty("total", todos.size());
                r.add("result", pagina);
                break;
            }
            case "user.status": {
                JsonObject u = usuario(p.getOrDefault("username", username)), e = new JsonObject();
                e.addProperty("status", u == null ? "-1" : texto(u, "status"));
                e.addProperty("status_text", u == null ? "No existe" : texto(u, "status_text"));
                r.add("result", e);
                break;
            }
            case "user.avatar.upload":
                if (cuerpo.length == 0) return error(-3, "sin imagen");
                avatares.put(texto(yo, "guid"), cuerpo);
                synchronized (usuarios) { yo.addProperty("last_update_profile", String.valueOf(System.currentTimeMillis() / 1000)); }
                r.addProperty("result", true);
                break;
            case "user.avatar.isdefault":
                r.addProperty("result", !avatares.containsKey(texto(yo, "guid")));
                break;
            case "reel.public": r.add("result", loc(reels.get("publico"), lang)); break;
            case "reel.private": r.add("result", loc(reels.get("privados"), lang)); break;
            case "menu.public": r.add("result", loc(menus.get("publico"), lang)); break;
            case "menu.private": r.add("result", loc(menus.get("privado"), lang)); break;
            case "favorites.get": r.add("result", favoritos(username)); break;
            case "favorites.edit": {
                JsonObject peticion = JsonParser.parseString(new String(cuerpo, StandardCharsets.UTF_8)).getAsJsonObject();
                String accion = texto(peticion, "action");
                JsonArray lista = favoritos(username).getAsJsonArray(peticion.get("type").getAsInt() == 0 ? "contacts" : "buttons");
                JsonPrimitive id = new JsonPrimitive(texto(peticion, "id"));
                synchronized (datosFavoritos) {
                    if ("add".equals(accion)) { if (!lista.contains(id)) lista.add(id); }
                    else if ("delete".equals(accion)) lista.remove(id);
                    else return error(-3, "accion desconocida");
                }
                r.addProperty("message", accion);
                break;
            }
            case "countries.get": r.add("result", paises); break;
            case "company.get": r.add("result", loc(empresa, lang)); break;
            case "android_open_in_external_app":
                r.addProperty("status", 1);
                r.add("message", enlaces.has(p.getOrDefault("app", "")) ? enlaces.get(p.get("app")) : new JsonArray());
                break;
            case "version.check": r.add("result", versiones.get(versiones.has(p.getOrDefault("tipo", "")) ? p.get("tipo") : "0")); break;
            case "push.register": {
                if (p.get("token") == null) return error(-3, "falta el token");
                JsonObject reg = registro(p, "user", "token", "platform");
                registrosPush.put(p.get("token"), reg);
                r.addProperty("result", true);
                break;
            }
            case "push.statistic":
                estadisticasPush.add(registro(p, "id_push", "userId", "tiempo_recepcion"));
                r.addProperty("result", true);
                break;
            case "stats.event": {
                if (p.get("event") == null) return error(-3, "falta el evento");
                JsonObject reg = registro(p, "event", "username");
                if (!reg.has("username") && username != null) reg.addProperty("username", username);
                if (p.get("params") != null) reg.add("params", JsonParser.parseString(p.get("params")));
                estadisticas.add(reg);
                r.addProperty("result", true);
                break;
            }
            case "pass.details": {
                JsonObject d = new JsonObject();
                JsonArray campos = new JsonArray();
                for (JsonElement c : pkpass.getAsJsonArray("campos")) {
                    JsonObject pd = new JsonObject();
                    pd.addProperty("label", c.getAsJsonArray().get(0).getAsString());
                    pd.addProperty("key", c.getAsJsonArray().get(1).getAsString());
                    pd.addProperty("value", texto(yo, c.getAsJsonArray().get(2).getAsString()));
                    campos.add(pd);
                }
                d.addProperty("vcard", "BEGIN:VCARD\nVERSION:3.0\nN:" + texto(yo, "lastname") + ";" + texto(yo, "firstname") + "\nFN:" + texto(yo, "name")
                        + "\nORG:" + texto(yo, "company") + "\nTITLE:" + texto(yo, "role") + "\nEMAIL:" + texto(yo, "email")
                        + "\nTEL:" + texto(yo, "phone_prefix") + texto(yo, "phone") + "\nEND:VCARD");
                for (String k : new String[]{"logo_url", "logo_url_android", "background_color", "icon_url_android"}) d.add(k, pkpass.get(k));
                d.add("passDetails", campos);
                r.add("result", d);
                break;
            }
            default: return error(-1, "metodo desconocido: " + m);
        }
        return r;
    }

    static JsonObject compruebaClave(String id, String clave) {
        for (JsonElement e : usuarios) {
            JsonObject u = e.getAsJsonObject();
            if (id != null && (id.equalsIgnoreCase(texto(u, "email")) || id.equalsIgnoreCase(texto(u, "username"))))
                return texto(u, "password").equals(clave) && !"-1".equals(texto(u, "status")) ? u : null;
        }
        return null;
    }

    static JsonObject usuario(String username) {
        for (JsonElement e : usuarios) if (texto(e.getAsJsonObject(), "username").equals(username)) return e.getAsJsonObject();
        return null;
    }

    static JsonObject publico(JsonObject u) {
        JsonObject c;
        synchronized (usuarios) { c = u.deepCopy(); }
        for (String k : new String[]{"password", "type", "directorio"}) c.remove(k);
        return c;
    }

    /** Favoritos de un usuario ({buttons, contacts}); se crean vacios la primera vez. */
    public static JsonObject favoritos(String username) {
        synchronized (datosFavoritos) {
            if (!datosFavoritos.has(username)) {
                JsonObject f = new JsonObject();
                f.add("buttons", new JsonArray());
                f.add("contacts", new JsonArray());
                datosFavoritos.add(username, f);
            }
            return datosFavoritos.getAsJsonObject(username);
        }
    }

    static JsonObject registro(Map<String, String> p, String... claves) {
        JsonObject r = new JsonObject();
        for (String k : claves) if (p.get(k) != null) r.addProperty(k, p.get(k));
        r.addProperty("fecha", System.currentTimeMillis());
        return r;
    }

    /** Sustituye cada texto multilingue {"es":..,"en":..} por el del idioma pedido (o el espanol). */
    static JsonElement loc(JsonElement e, String lang) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(loc(x, lang));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = e.getAsJsonObject(), r = new JsonObject();
        if (o.has("es") && o.get("es").isJsonPrimitive()) return o.has(lang) ? o.get(lang) : o.get("es");
        for (Map.Entry<String, JsonElement> en : o.entrySet()) r.add(en.getKey(), loc(en.getValue(), lang));
        return r;
    }

    // ---- Ticketing (ProactivaNET)
    static int ticketing(HttpExchange ex, String ruta, Map<String, String> p, byte[] cuerpo) throws Exception {
        if (ruta.equals("token")) {
            JsonObject cliente = ticketing.getAsJsonObject("cliente");
            if (!texto(cliente, "client_id").equals(p.get("client_id")) || !texto(cliente, "client_secret").equals(p.get("client_secret")))
                return json(ex, 401, error(401, "invalid_client"));
            String token = UUID.randomUUID().toString();
            // Tokens here never expire, unlike an OAuth 2.0 server, which refuses them once
            // expires_in (3600 s) has passed.
            tokensTicketing.add(token);
            JsonObject t = new JsonObject();
            t.addProperty("access_token", token);
            t.addProperty("token_type", "bearer");
            t.addProperty("expires_in", 3600);
            return json(ex, 200, t);
        }
        String aut = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!tokensTicketing.contains(aut.replaceFirst("(?i)^bearer ", ""))) return json(ex, 401, error(401, "unauthorized"));
        String[] partes = ruta.split("/");
        String coleccion = partes[0], id = partes.length > 1 ? partes[1] : null;
        JsonArray lista = null;
        switch (coleccion) {
            case "Types":
                if (id == null) return json(ex, 200, ticketing.get("true".equalsIgnoreCase(p.getOrDefault("incident", "true")) ? "incidencias" : "solicitudes"));
                lista = ticketing.getAsJsonArray("incidencias").deepCopy();
                lista.addAll(ticketing.getAsJsonArray("solicitudes"));
                break;
            case "Categories":
                lista = ticketing.getAsJsonArray("categorias");
                if (id == null) {
                    JsonArray r = new JsonArray();
                    for (JsonElement e : lista) if (texto(e.getAsJsonObject(), "Path").toUpperCase().startsWith(p.getOrDefault("path", "").toUpperCase())) r.add(e);
                    return json(ex, 200, r);
                }
                break;
            case "Impacts": lista = ticketing.getAsJsonArray("impactos"); break;
            case "Urgencies": lista = ticketing.getAsJsonArray("urgencias"); break;
            case "Technician": return json(ex, 200, ticketing.get("tecnico"));
            case "Users": {
                JsonArray r = new JsonArray();
                for (JsonElement e : ticketing.getAsJsonArray("usuarios")) if (texto(e.getAsJsonObject(), "Email").equalsIgnoreCase(p.get("email"))) r.add(e);
                return json(ex, 200, r);
            }
            case "Incidents":
                if ("POST".equals(ex.getRequestMethod())) {
                    JsonObject t = creaIncidencia(JsonParser.parseString(new String(cuerpo, StandardCharsets.UTF_8)).getAsJsonObject());
                    return t == null ? json(ex, 400, error(400, "incidencia no valida")) : json(ex, 201, t);
                }
                JsonArray r = new JsonArray();
                synchronized (tickets) {
                    for (JsonElement e : tickets) if (texto(e.getAsJsonObject(), "PanUsers_idSource").equals(p.get("PanUsers_idSource"))) r.add(e);
                }
                return json(ex, 200, r);
        }
        if (lista == null) return json(ex, 404, error(404, "no existe " + ruta));
        if (id == null) return json(ex, 200, lista);
        for (JsonElement e : lista) if (texto(e.getAsJsonObject(), "Id").equals(id)) return json(ex, 200, e);
        return json(ex, 404, error(404, "no existe " + ruta));
    }

    static JsonObject creaIncidencia(JsonObject in) {
        boolean esIncidencia = false, usuarioValido = false;
        for (JsonElement e : ticketing.getAsJsonArray("incidencias")) esIncidencia |= texto(e.getAsJsonObject(), "Id").equals(texto(in, "PadTypes_id"));
        for (JsonElement e : ticketing.getAsJsonArray("usuarios")) usuarioValido |= texto(e.getAsJsonObject(), "Id").equals(texto(in, "PanUsers_idSource"));
        if (!usuarioValido || texto(in, "Title").isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        JsonObject t = in.deepCopy();
        if (texto(t, "CreationDate").isEmpty()) t.addProperty("CreationDate", f.format(new Date()));
        t.addProperty("Id", UUID.randomUUID().toString());
        t.addProperty("Status", "Registrada");
        try { t.addProperty("EstimatedDate", f.format(new Date(f.parse(texto(t, "CreationDate")).getTime() + 3 * 86400000L))); } catch (Exception e) { }
        synchronized (tickets) {
            t.addProperty("Code", String.format("%s-%03d", esIncidencia ? "INC" : "SOL", tickets.size() + 1));
            tickets.add(t);
        }
        return t;
    }

    // ---- Nominas (Azure API Management)
    static int nominas(HttpExchange ex, String ruta) throws IOException {
        // Only the header is checked, unlike Azure API Management, which by default also accepts
        // the key as the subscription-key query parameter.
        if (!CLAVE_NOMINAS.equals(ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key"))) return json(ex, 401, error(401, "Access denied"));
        String[] partes = ruta.split("/");
        JsonArray todas = nominas.has(partes[0]) ? nominas.getAsJsonArray(partes[0]) : new JsonArray(), r = new JsonArray();
        if (partes.length == 2 && todas.size() > 0 && (partes[1].equals("first") || partes[1].equals("last"))) {
            JsonObject n = todas.get(partes[1].equals("first") ? 0 : todas.size() - 1).getAsJsonObject().deepCopy();
            n.remove("fichero");
            n.add("fileNomina", JsonNull.INSTANCE);
            r.add(n);
        } else if (partes.length == 3) {
            String fecha = partes[1] + "/" + Integer.parseInt(partes[2]);
            for (JsonElement e : todas) {
                JsonObject n = e.getAsJsonObject().deepCopy();
                if (!texto(n, "date").equals(fecha)) continue;
                n.addProperty("fileNomina", Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(DATOS + n.remove("fichero").getAsString()))));
                r.add(n);
            }
        } else if (partes.length != 2) return json(ex, 404, error(404, "ruta desconocida"));
        return json(ex, 200, r);
    }

    // ---- Ayudas
    static int pagina(HttpExchange ex, String host, String ruta, String usuario) throws IOException {
        String html = "<html><head><meta charset=\"utf-8\"><title>" + host + "</title></head><body><h1>" + host + "</h1><p>" + ruta + "</p>"
                + (usuario != null ? "<p>Bienvenido/a, " + usuario + "</p>" : "") + "</body></html>";
        return responde(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject error(int status, String mensaje) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", mensaje);
        return r;
    }

    static String texto(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    static long numero(String s, long defecto) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return defecto; }
    }

    static Map<String, String> parametros(String q) {
        Map<String, String> p = new HashMap<>();
        if (q != null) for (String par : q.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    static int json(HttpExchange ex, int codigo, JsonElement e) throws IOException {
        return responde(ex, codigo, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    static int responde(HttpExchange ex, int codigo, String tipo, byte[] datos) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, datos.length == 0 ? -1 : datos.length);
        if (datos.length > 0) ex.getResponseBody().write(datos);
        ex.close();
        return codigo;
    }
}
