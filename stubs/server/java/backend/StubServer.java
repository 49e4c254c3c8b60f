/*
 * Stand-in for the sales app's backend, which can't be had: the server that ServerClient posts its
 * form fields to and that HomeActivity's data refresh reads. A small HTTP server on the JDK's
 * httpserver, listening on 127.0.0.1. It keeps its state in memory, starting from /seed.json
 * (users, codes, packages, configuration, ID registry, blacklist, points of sale, hot spots), and
 * computes every answer from what it was sent and what it holds. A refusal is {"ERROR": "..."}.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class StubServer {

    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Radius in km for "near" points of sale and hot spots. */
    private static final double RADIO_LUGARES = 5, RADIO_PUNTOS = 25;

    private final HttpServer http;
    private final JsonObject db;
    private final Map<String, byte[]> images = new HashMap<>();
    private final Random random = new Random();

    private StubServer(int port) throws IOException {
        try (Reader r = new InputStreamReader(StubServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (String k : new String[] {"REGISTROS", "DIAS", "VISITAS", "NIPS", "PORTABILIDADES", "ENCUESTAS", "INICIOS"})
            db.add(k, new JsonArray());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on the port (0 = a free one). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The whole state: the seed's lists plus REGISTROS, DIAS, VISITAS, NIPS, PORTABILIDADES, ENCUESTAS, INICIOS. */
    public JsonObject db() {
        return db;
    }

    /** The bytes of an image that uploadImg or updateFormActivation stored, by its NAME. */
    public byte[] image(String name) {
        return images.get(name);
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> f = form(ex.getRequestURI().getRawQuery());
        f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String body;
        boolean html = path.startsWith("/pages/");
        if (html) {
            body = page(path.substring(7), f.get("usuario"));
        } else {
            JsonObject r;
            try {
                r = answer(path.substring(path.lastIndexOf('/') + 1), f);
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = err("Los datos enviados no son válidos.");
            }
            body = r == null ? null : r.toString();
        }
        byte[] out = (body == null ? err("El servicio " + path + " no existe.").toString() : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (html && body != null ? "text/html" : "application/json") + "; charset=UTF-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> f = new HashMap<>();
        if (s == null || s.isEmpty()) return f;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    /** The JSON answer for an endpoint, or null when there is no such endpoint. */
    private JsonObject answer(String ep, Map<String, String> f) {
        if (ep.equals("login")) return login(f.getOrDefault("usuario", ""), f.get("passw"));
        if (ep.equals("getTse")) return tse(f.getOrDefault("cedula", "").replaceAll("[^0-9A-Za-z]", ""));
        JsonObject u = find("USUARIOS", "ID", f.containsKey("usuario") ? f.get("usuario") : f.get("userId"));
        if (u == null) return err("El usuario no existe o su sesión ya no es válida. Ingresa de nuevo.");
        String tel = f.getOrDefault("telefono", "").trim();
        switch (ep) {
            case "getData": return data(u);
            case "getHistorial": return historial(u);
            case "saveRegistro":
                if (!tel.matches("\\d{8}")) return err("El número de teléfono debe ser de 8 dígitos.");
                return "A".equals(f.get("tipo")) ? activa(u, f, "PREPAGO") : registro(u, f, tel);
            case "sendActivacion":
            case "sendActivacionPost":
                if (!tel.matches("\\d{8}")) return err("El número de teléfono debe ser de 8 dígitos.");
                return activa(u, f, ep.equals("sendActivacion") ? "PREPAGO" : "POSTPAGO");
            case "saveDia": return dia(u, f);
            case "getLugares": return lugares(f);
            case "saveCheckIn": return visita(u, f);
            case "saveLugar": return nuevoLugar(u, f);
            case "getMiResultado": return resultado(u, f.get("lista"));
            case "getEmpleados":
                if (!s(u, "TIPO").equals("GESTOR") && !s(u, "TIPO").equals("SUPERVISOR"))
                    return err("Solo los gestores y supervisores tienen empleados a cargo.");
                JsonArray emp = new JsonArray();
                empleados(s(u, "ID"), emp);
                return o("RESULTS", emp);
            case "getIncentivos": return incentivos(u);
            case "saveUserInfo":
                u.addProperty("TELEFONO", tel);
                u.addProperty("BANCO", f.getOrDefault("banco", ""));
                u.addProperty("CUENTA", f.getOrDefault("cuenta", ""));
                return pick(u, "TELEFONO", "BANCO", "CUENTA");
            case "validaIdentificacion": {
                String ced = f.getOrDefault("cedula", "").trim();
                if (ced.isEmpty()) return err("Debes indicar el número de identificación.");
                return negra(ced) ? o("MENSAJE", "La identificación " + ced + " se encuentra en la lista negra y no puede activar líneas.")
                        : o("RESULT", "La identificación " + ced + " puede activar líneas.");
            }
            case "uploadImg": return subeImagen(u, f);
            case "updateFormActivation": {
                JsonObject a = mine("REGISTROS", u).stream().filter(r -> s(r, "ACT_ID").equals(f.get("activacionId"))).findFirst().orElse(null);
                if (a == null) return err("La activación " + f.get("activacionId") + " no existe.");
                String name = guardaImagen(u, f.get("attachment"));
                if (name == null) return err("No se recibió una imagen válida.");
                a.addProperty("FOTO", name);
                return o("ACT_ID", a.get("ACT_ID"));
            }
            case "validateEmail": {
                String email = f.getOrDefault("email", "").trim();
                boolean valid = email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");
                if (valid) u.addProperty("EMAIL", email);
                return o("RESULT", "El correo " + email + (valid ? " es válido." : " no tiene un formato válido."), "VALID", valid);
            }
            case "solicitudNip": return nip(u, tel, f.get("operador"));
            case "portabilidadPrepago": return portabilidad(u, f);
            case "consultaPortabilidad": return consulta(tel);
            case "guardaEncuesta": {
                JsonElement e = parse(f.get("encuesta"));
                if (!e.isJsonObject()) return err("La encuesta no tiene un formato válido.");
                return guarda("ENCUESTAS", o("USUARIO", u.get("ID"), "FECHA", ahora(), "ENCUESTA", e));
            }
            case "listaPuntosCalientes": {
                double lat = Double.parseDouble(f.get("lat")), lon = Double.parseDouble(f.get("lon"));
                JsonArray res = new JsonArray();
                all("PUNTOS_CALIENTES").stream().filter(p -> dist(lat, lon, s(p, "COORDENADAS").split(",")) <= RADIO_PUNTOS)
                        .sorted(Comparator.comparingDouble(p -> dist(lat, lon, s(p, "COORDENADAS").split(",")))).forEach(res::add);
                return o("RESULT", res);
            }
            case "iniciaPuntosCalientes": {
                if (find("PUNTOS_CALIENTES", "ID", f.get("puntoId")) == null) return err("El punto caliente no existe.");
                return guarda("INICIOS", o("USUARIO", u.get("ID"), "PUNTO", f.get("puntoId"), "FECHA", ahora(), "MI_DIA", parse(f.get("miDia"))));
            }
            case "actividadesMiDia": return actividades(u, f.getOrDefault("desde", ""), f.getOrDefault("hasta", ""));
            default: return null;
        }
    }

    private JsonObject login(String usuario, String passw) {
        for (JsonObject u : all("USUARIOS"))
            if (s(u, "USUARIO").equalsIgnoreCase(usuario.trim()) && s(u, "PASSW").equals(passw))
                return pick(u, "ID", "TIPO", "NOMBRE", "APELLIDO1", "APELLIDO2");
        return err("Usuario o contraseña incorrectos.");
    }

    private JsonObject data(JsonObject u) {
        JsonObject r = pick(u, "ID", "TIPO", "INCENTIVOS", "GESTION", "NOMBRE", "APELLIDO1", "APELLIDO2", "TELEFONO", "COMPANIA", "BANCO", "CUENTA");
        r.add("COD_VENTA", codigos(u, "COD_VENTA", "ROLES"));
        r.add("COD_RECARGA", codigos(u, "COD_RECARGA", "CODIGOS_RECARGA"));
        r.add("PAQUETES", db.get("PAQUETES"));
        r.add("CONFIGURACION", JsonParser.parseString(db.get("CONFIGURACION").toString().replace("{BASE}", baseUrl())));
        return r;
    }

    /** The catalog entries named by the user's list of codes. */
    private JsonArray codigos(JsonObject u, String key, String catalog) {
        JsonArray res = new JsonArray();
        for (JsonElement c : u.getAsJsonArray(key)) res.add(find(catalog, "CODIGO", c.getAsString()));
        return res;
    }

    private JsonObject historial(JsonObject u) {
        JsonArray act = new JsonArray(), rec = new JsonArray();
        for (JsonObject r : mine("REGISTROS", u)) {
            boolean a = s(r, "TIPO").equals("A");
            (a ? act : rec).add(o("ID", r.get("REG_ID"), "FECHA", r.get("FECHA"), "TELEFONO", r.get("TELEFONO"), a ? "ICC" : "MONTO", r.get(a ? "ICC" : "MONTO")));
        }
        return o("ACTIVACIONES", act, "RECARGAS", rec);
    }

    /** A top-up (tipo R) or a package (tipo P) sold to the line. */
    private JsonObject registro(JsonObject u, Map<String, String> f, String tel) {
        String cod = f.getOrDefault("codeRec", "");
        if (!contains(u.getAsJsonArray("COD_RECARGA"), cod)) return err("Debes seleccionar un código de recarga válido.");
        JsonObject r = o("TIPO", f.get("tipo"), "TELEFONO", tel, "COD_RECARGA", cod);
        if ("R".equals(f.get("tipo"))) {
            int monto = Integer.parseInt(f.getOrDefault("monto", "").trim());
            int min = Integer.parseInt(s(find("CONFIGURACION", "NOMBRE", "RECARMA_MINIMA"), "VALOR"));
            if (monto < min) return err(String.format("El monto de recarga debe ser superior a %d colones.", min));
            r.addProperty("MONTO", String.valueOf(monto));
            r.addProperty("PRECIO", monto);
        } else if ("P".equals(f.get("tipo"))) {
            JsonObject paq = find("PAQUETES", "CODIGO", f.get("codePaq"));
            if (paq == null) return err("El paquete seleccionado no existe.");
            r.addProperty("MONTO", "Paquete " + s(paq, "NOMBRE"));
            r.add("PRECIO", paq.get("PRECIO"));
            r.add("PAQUETE", paq.get("CODIGO"));
        } else {
            return err("Tipo de registro desconocido.");
        }
        return o("REG_ID", nuevoRegistro(u, f, r).get("REG_ID"));
    }

    /**
     * A prepaid or postpaid activation. Its ESTADO is OK, ERROR (the line is already active or the
     * ICC is not 19-20 digits) or LISTA_NEGRA (a postpaid line on the blacklist).
     */
    private JsonObject activa(JsonObject u, Map<String, String> f, String clase) {
        String tel = f.get("telefono").trim(), icc = f.getOrDefault("icc", "").trim(), ced = f.getOrDefault("cedula", "").trim();
        boolean prepago = clase.equals("PREPAGO");
        if (prepago && !contains(u.getAsJsonArray("COD_VENTA"), f.get("codeVent"))) return err("Debes seleccionar un rol válido para la activación.");
        if (prepago && ced.isEmpty()) return err("Falta la identificación del cliente.");
        if (prepago && negra(ced)) return err("La identificación " + ced + " se encuentra en la lista negra y no puede activar líneas.");
        boolean activa = all("REGISTROS").stream().anyMatch(r -> s(r, "TIPO").equals("A") && s(r, "TELEFONO").equals(tel) && s(r, "ESTADO").equals("OK"));
        String estado = !prepago && negra(tel) ? "LISTA_NEGRA" : activa || !icc.matches("\\d{19,20}") ? "ERROR" : "OK";
        JsonObject r = o("TIPO", "A", "CLASE", clase, "ESTADO", estado, "TELEFONO", tel, "ICC", icc, "CEDULA", ced,
                "TIPO_CEDULA", f.get("tipoCedula"), "NOMBRE", f.get("nombre"), "APELLIDO1", f.get("apellido1"), "APELLIDO2", f.get("apellido2"),
                "COD_VENTA", f.get("codeVent"), "FOTO", f.get("fotoCedula"), "MI_TELEFONO", f.get("miTelefono"), "TEXTO", f.get("texto"),
                "ACT_ID", next("REGISTROS", "ACT_ID"));
        int regId = nuevoRegistro(u, f, r).get("REG_ID").getAsInt();
        String linea = tel.substring(0, 4) + "-" + tel.substring(4);
        String msg = estado.equals("LISTA_NEGRA") ? String.format("La línea %s se encuentra en la lista negra; la solicitud fue rechazada.", linea)
                : estado.equals("ERROR") ? String.format("La línea %s no se pudo activar: %s.", linea, activa ? "ya se encuentra activa" : "el ICC " + icc + " no es válido")
                : prepago ? String.format("Activación registrada: línea %s, SIM %s, a nombre de %s %s.", linea, icc, s(r, "NOMBRE"), s(r, "APELLIDO1"))
                : String.format("Solicitud de activación postpago registrada para la línea %s; queda pendiente de aprobación.", linea);
        return o("REG_ID", regId, "ACT_ID", r.get("ACT_ID"), "MENSAJE", String.format("%s NO. de Registro %08d.", msg, regId));
    }

    private JsonObject nuevoRegistro(JsonObject u, Map<String, String> f, JsonObject r) {
        r.addProperty("REG_ID", next("REGISTROS", "REG_ID"));
        r.add("USUARIO", u.get("ID"));
        r.addProperty("DEVICE", f.get("device"));
        r.addProperty("FECHA", ahora());
        db.getAsJsonArray("REGISTROS").add(r);
        return r;
    }

    /** saveDia: S opens a day for a task list, U sets one task's state, E sets them all and closes the day. */
    private JsonObject dia(JsonObject u, Map<String, String> f) {
        String tipo = f.getOrDefault("tipo", "");
        if (tipo.equals("S")) {
            if (lista(u, f.get("lista")) == null) return err("Debes seleccionar un rol que tenga una lista de tareas.");
            return guarda("DIAS", o("USUARIO", u.get("ID"), "LISTA", f.get("lista"), "FECHA", ahora(), "LAT", f.get("lat"), "LON", f.get("lon"),
                    "ESTADO", "ABIERTO", "TAREAS", new JsonObject(), "FOTOS", new JsonArray()));
        }
        JsonObject d = miDia(u, f.get("diaId"));
        if (d == null) return err("El día " + f.get("diaId") + " no existe.");
        if (s(d, "ESTADO").equals("CERRADO")) return err("El día ya fue terminado y enviado.");
        JsonArray tareas = lista(u, s(d, "LISTA"));
        Map<String, String> cambios = new TreeMap<>();
        if (tipo.equals("U")) {
            cambios.put(f.get("tareaId"), f.get("tareaEstado"));
        } else if (tipo.equals("E")) {
            for (int i = 1; i <= Integer.parseInt(f.get("tareasCount")); i++)
                if (f.containsKey("tareaId_" + i)) cambios.put(f.get("tareaId_" + i), f.get("tareaEstado_" + i));
        } else {
            return err("Tipo de operación desconocido.");
        }
        for (Map.Entry<String, String> c : cambios.entrySet()) {
            if (tareas == null || !all(tareas).stream().anyMatch(t -> s(t, "ID").equals(c.getKey())))
                return err("La tarea " + c.getKey() + " no pertenece a la lista del día.");
            if (!"1".equals(c.getValue()) && !"0".equals(c.getValue())) return err("El estado de la tarea debe ser 1 o 0.");
        }
        cambios.forEach(d.getAsJsonObject("TAREAS")::addProperty);
        if (tipo.equals("E")) {
            d.addProperty("ESTADO", "CERRADO");
            d.addProperty("FIN", ahora());
            d.addProperty("LAT_FIN", f.get("lat"));
            d.addProperty("LON_FIN", f.get("lon"));
        }
        return o("ID", d.get("ID"));
    }

    private JsonObject miDia(JsonObject u, String id) {
        return mine("DIAS", u).stream().filter(d -> s(d, "ID").equals(id)).findFirst().orElse(null);
    }

    /** The tasks of the user's role whose TAREAS_ID is the list, or null when none has it. */
    private JsonArray lista(JsonObject u, String lista) {
        for (JsonElement r : codigos(u, "COD_VENTA", "ROLES")) {
            JsonArray t = r.getAsJsonObject().getAsJsonArray("TAREAS");
            if (s(r.getAsJsonObject(), "TAREAS_ID").equals(lista) && t.size() > 0) return t;
        }
        return null;
    }

    /**
     * The seven-day grid: a row per task of the list (TIPO INI for the first, FIN for the last) with
     * "1" on the days it was done, then the daily totals; TOTALES counts visits, activations and
     * top-ups per day.
     */
    private JsonObject resultado(JsonObject u, String lista) {
        Set<String> semana = new TreeSet<>();
        for (int i = 0; i < 7; i++) semana.add(LocalDate.now().minusDays(i).toString());
        Map<String, Set<String>> hechas = new TreeMap<>();
        for (JsonObject d : mine("DIAS", u)) {
            if (!s(d, "LISTA").equals(lista) || !semana.contains(fecha(d))) continue;
            Set<String> h = hechas.computeIfAbsent(fecha(d), k -> new TreeSet<>());
            d.getAsJsonObject("TAREAS").entrySet().stream().filter(e -> e.getValue().getAsString().equals("1")).forEach(e -> h.add(e.getKey()));
        }
        JsonArray tareas = new JsonArray(), lt = lista(u, lista);
        if (lt != null && !hechas.isEmpty()) {
            for (int i = 0; i < lt.size(); i++) {
                JsonObject t = lt.get(i).getAsJsonObject();
                JsonObject row = o("TAREA_ID", t.get("TAREA_ID"), "TIPO", i == 0 ? "INI" : i == lt.size() - 1 ? "FIN" : "TAR");
                hechas.forEach((dia, h) -> { if (h.contains(s(t, "ID"))) row.addProperty(dia, "1"); });
                tareas.add(row);
            }
            JsonObject total = o("ID", "Total");
            hechas.forEach((dia, h) -> total.addProperty(dia, String.valueOf(h.size())));
            tareas.add(total);
        }
        JsonObject visitas = o("ID", "Visitas"), act = o("ID", "Activaciones"), rec = o("ID", "Recargas y paquetes");
        for (JsonObject v : mine("VISITAS", u)) suma(visitas, fecha(v), semana);
        for (JsonObject r : mine("REGISTROS", u)) suma(s(r, "TIPO").equals("A") ? act : rec, fecha(r), semana);
        JsonArray totales = new JsonArray();
        for (JsonObject t : new JsonObject[] {visitas, act, rec}) totales.add(t);
        return o("TAREAS", tareas, "TOTALES", totales);
    }

    private static void suma(JsonObject row, String dia, Set<String> semana) {
        if (semana.contains(dia)) row.addProperty(dia, String.valueOf(row.has(dia) ? row.get(dia).getAsInt() + 1 : 1));
    }

    /** The points of sale with the QR code sent, or else those within RADIO_LUGARES km, nearest first. */
    private JsonObject lugares(Map<String, String> f) {
        String qr = f.getOrDefault("qrCode", "").trim();
        JsonArray res = new JsonArray();
        if (!qr.isEmpty()) {
            all("LUGARES").stream().filter(l -> s(l, "QR").equals(qr)).forEach(l -> res.add(pick(l, "ID", "NOMBRE", "CONTACTO", "TELEFONO")));
        } else {
            double lat = Double.parseDouble(f.get("lat")), lon = Double.parseDouble(f.get("lon"));
            all("LUGARES").stream().filter(l -> dist(lat, lon, s(l, "LAT"), s(l, "LON")) <= RADIO_LUGARES)
                    .sorted(Comparator.comparingDouble(l -> dist(lat, lon, s(l, "LAT"), s(l, "LON"))))
                    .forEach(l -> res.add(pick(l, "ID", "NOMBRE", "CONTACTO", "TELEFONO")));
        }
        return o("RESULTS", res);
    }

    private JsonObject visita(JsonObject u, Map<String, String> f) {
        if (find("LUGARES", "ID", f.get("lugar")) == null) return err("El punto de venta " + f.get("lugar") + " no existe.");
        return guarda("VISITAS", o("USUARIO", u.get("ID"), "LUGAR", f.get("lugar"), "DIA", f.get("dia"), "LAT", f.get("lat"), "LON", f.get("lon"), "FECHA", ahora()));
    }

    private JsonObject nuevoLugar(JsonObject u, Map<String, String> f) {
        String qr = f.getOrDefault("qrCode", "").trim();
        if (f.getOrDefault("nombre", "").isEmpty() || f.getOrDefault("telefono", "").isEmpty() || qr.isEmpty())
            return err("Debés llenar el nombre, teléfono y scanear el código QR del punto para continuar.");
        if (find("LUGARES", "QR", qr) != null) return err("El código QR " + qr + " ya pertenece a otro punto de venta.");
        return guarda("LUGARES", o("NOMBRE", f.get("nombre"), "CONTACTO", f.getOrDefault("contacto", ""), "TELEFONO", f.get("telefono"), "QR", qr,
                "LAT", Double.parseDouble(f.get("lat")), "LON", Double.parseDouble(f.get("lon")), "USUARIO", u.get("ID")));
    }

    /** Everyone under the manager, directly or through another manager. */
    private void empleados(String jefe, JsonArray out) {
        for (JsonObject e : all("USUARIOS")) {
            if (!s(e, "GESTOR").equals(jefe)) continue;
            JsonObject r = o("ID", e.get("ID"), "NOMBRE", String.join(" ", s(e, "NOMBRE"), s(e, "APELLIDO1"), s(e, "APELLIDO2")));
            r.add("COD_VENTA", codigos(e, "COD_VENTA", "ROLES"));
            out.add(r);
            empleados(s(e, "ID"), out);
        }
    }

    private JsonObject incentivos(JsonObject u) {
        if (!s(u, "INCENTIVOS").equals("1")) return err("Tu usuario no participa en el programa de incentivos.");
        JsonArray res = pagos(u);
        int total = 0;
        for (JsonObject p : all(res)) total += p.get("PAGO").getAsInt();
        return o("TOTAL", total, "RESULTS", res);
    }

    /** One payment per activation: its class's rate when it went through, plus the portability rate for a ported line. */
    private JsonArray pagos(JsonObject u) {
        JsonObject tarifas = db.getAsJsonObject("TARIFAS");
        JsonArray res = new JsonArray();
        for (JsonObject r : mine("REGISTROS", u)) {
            if (!s(r, "TIPO").equals("A")) continue;
            boolean act = estado(r).equals("OK") || estado(r).equals("Aceptada");
            boolean port = all("PORTABILIDADES").stream().anyMatch(p -> s(p, "TELEFONO_M").equals(s(r, "TELEFONO")) || s(p, "TELEFONO_P").equals(s(r, "TELEFONO")));
            int pago = act ? tarifas.get(s(r, "CLASE")).getAsInt() + (port ? tarifas.get("PORTABILIDAD").getAsInt() : 0) : 0;
            res.add(o("PAGO", pago, "TIPO", s(r, "CLASE").equals("PREPAGO") ? "Prepago" : "Postpago", "ICC", r.get("ICC"),
                    "ACT", act ? "1" : "0", "PORT", port ? "1" : "0", "FECHA", r.get("FECHA")));
        }
        return res;
    }

    /** A prepaid activation's ESTADO; a postpaid one is Aceptada once a day has passed, else Pendiente. */
    private static String estado(JsonObject r) {
        String e = s(r, "ESTADO");
        if (s(r, "CLASE").equals("PREPAGO")) return e;
        return e.equals("LISTA_NEGRA") ? "ListaNegra" : e.equals("ERROR") ? "Rechazada" : fecha(r).compareTo(LocalDate.now().toString()) < 0 ? "Aceptada" : "Pendiente";
    }

    private JsonObject subeImagen(JsonObject u, Map<String, String> f) {
        String diaId = f.getOrDefault("dia", "");
        JsonObject d = diaId.isEmpty() ? null : miDia(u, diaId);
        if (!diaId.isEmpty() && d == null) return err("El día " + diaId + " no existe.");
        String name = guardaImagen(u, f.get("attachment"));
        if (name == null) return err("No se recibió una imagen válida.");
        if (d != null) d.getAsJsonArray("FOTOS").add(name);
        return o("NAME", name);
    }

    private String guardaImagen(JsonObject u, String base64) {
        byte[] img = Base64.getMimeDecoder().decode(base64 == null ? "" : base64);
        if (img.length == 0) return null;
        String name = String.format("IMG_%s_%d.jpg", s(u, "ID"), images.size() + 1);
        images.put(name, img);
        return name;
    }

    private JsonObject tse(String cedula) {
        JsonObject p = find("TSE", "ID", cedula);
        return p != null ? p.deepCopy() : o("ID", cedula, "NOMBRE", "", "APELLIDO1", "", "APELLIDO2", "");
    }

    private boolean negra(String id) {
        return contains(db.getAsJsonArray("LISTA_NEGRA"), id.trim());
    }

    /** Issues a new NIP for the line, replacing an unused one; the client gets it by SMS, shown here in the answer. */
    private JsonObject nip(JsonObject u, String tel, String operador) {
        if (!tel.matches("\\d{8}")) return err("El número de teléfono debe ser de 8 dígitos.");
        if (!db.getAsJsonObject("OPERADORES").has(String.valueOf(operador))) return err("Debes seleccionar un operador");
        all("NIPS").stream().filter(n -> s(n, "TELEFONO").equals(tel)).forEach(db.getAsJsonArray("NIPS")::remove);
        String nip = String.format("%04d", random.nextInt(10000));
        db.getAsJsonArray("NIPS").add(o("TELEFONO", tel, "OPERADOR", operador, "NIP", nip, "USUARIO", u.get("ID"), "FECHA", ahora()));
        return o("TEXTO", String.format("Se solicitó a %s el NIP de portabilidad del número <b>%s</b>. El cliente lo recibe por SMS: <b>%s</b>.",
                operador(operador), tel, nip));
    }

    private JsonObject portabilidad(JsonObject u, Map<String, String> f) {
        String telP = f.getOrDefault("telefonoP", "").trim(), telM = f.getOrDefault("telefonoM", "").trim();
        if (!telP.matches("\\d{8}") || !telM.matches("\\d{8}")) return err("El número de teléfono debe ser de 8 dígitos.");
        JsonObject n = find("NIPS", "TELEFONO", telP);
        if (n == null) return err("El número " + telP + " no tiene un NIP solicitado.");
        if (!s(n, "NIP").equals(f.getOrDefault("nip", "").trim()) || !s(n, "OPERADOR").equals(f.get("operador")))
            return err("El NIP u operador no corresponde al número " + telP + ".");
        db.getAsJsonArray("NIPS").remove(n);
        JsonObject p = guarda("PORTABILIDADES", o("USUARIO", u.get("ID"), "TELEFONO_P", telP, "TELEFONO_M", telM, "OPERADOR", f.get("operador"), "FECHA", ahora()));
        return o("TEXTO", String.format("Solicitud de portabilidad NO. %s registrada: el número <b>%s</b> de %s pasará a la línea prepago %s.",
                s(p, "ID"), telP, operador(f.get("operador")), telM));
    }

    private JsonObject consulta(String tel) {
        List<JsonObject> ps = all("PORTABILIDADES");
        for (int i = ps.size() - 1; i >= 0; i--) {
            JsonObject p = ps.get(i);
            if (!s(p, "TELEFONO_P").equals(tel) && !s(p, "TELEFONO_M").equals(tel)) continue;
            return o("TEXTO", String.format("Solicitud NO. %s del %s: el número <b>%s</b> de %s pasa a la línea %s. Estado: <b>%s</b>.", s(p, "ID"), s(p, "FECHA"),
                    s(p, "TELEFONO_P"), operador(s(p, "OPERADOR")), s(p, "TELEFONO_M"), fecha(p).compareTo(LocalDate.now().toString()) < 0 ? "Completada" : "En trámite"));
        }
        JsonObject n = find("NIPS", "TELEFONO", tel);
        return o("TEXTO", n != null ? String.format("El número <b>%s</b> tiene un NIP solicitado el %s; falta enviar la solicitud de portabilidad.", tel, s(n, "FECHA"))
                : String.format("No hay solicitudes de portabilidad para el número <b>%s</b>.", tel));
    }

    private String operador(String codigo) {
        return db.getAsJsonObject("OPERADORES").get(codigo).getAsString();
    }

    /** The user's totals between desde and hasta (yyyy-MM-dd, today when empty). */
    private JsonObject actividades(JsonObject u, String desde, String hasta) {
        String d0 = desde.isEmpty() ? LocalDate.now().toString() : desde, d1 = hasta.isEmpty() ? LocalDate.now().toString() : hasta;
        Map<String, Integer> n = new HashMap<>();
        for (JsonObject r : mine("REGISTROS", u)) {
            if (fecha(r).compareTo(d0) < 0 || fecha(r).compareTo(d1) > 0) continue;
            if (s(r, "TIPO").equals("A")) {
                n.merge(s(r, "CLASE"), 1, Integer::sum);
                n.merge(estado(r), 1, Integer::sum);
                if (s(r, "CLASE").equals("PREPAGO") && images.containsKey(s(r, "FOTO"))) n.merge("SUTEL", 1, Integer::sum);
            } else {
                n.merge(s(r, "TIPO"), 1, Integer::sum);
                n.merge(s(r, "TIPO") + "$", r.get("PRECIO").getAsInt(), Integer::sum);
            }
        }
        for (JsonObject e : mine("ENCUESTAS", u))
            if (fecha(e).compareTo(d0) >= 0 && fecha(e).compareTo(d1) <= 0 && e.getAsJsonObject("ENCUESTA").has("RASCAS"))
                n.merge("RASCAS", e.getAsJsonObject("ENCUESTA").get("RASCAS").getAsInt(), Integer::sum);
        return o("PREPAGO", o("Total", c(n, "PREPAGO"), "Activaciones", c(n, "OK"), "Errores", c(n, "ERROR"), "Sutel", c(n, "SUTEL")),
                "POSTPAGO", o("Total", c(n, "POSTPAGO"), "Aceptadas", c(n, "Aceptada"), "Rechazadas", c(n, "Rechazada"), "Pendientes", c(n, "Pendiente"), "ListaNegra", c(n, "ListaNegra")),
                "RECARGAS", o("Recargas", o("CANT", c(n, "R"), "MONTO", c(n, "R$")), "Paquetes", o("CANT", c(n, "P"), "MONTO", c(n, "P$")), "Rascas", c(n, "RASCAS")));
    }

    private static int c(Map<String, Integer> n, String k) {
        return n.getOrDefault(k, 0);
    }

    /** The configuration's pages, and the monthly incentives chart for ?usuario=. */
    private String page(String name, String usuario) {
        JsonObject paginas = db.getAsJsonObject("PAGINAS");
        String html;
        if (name.equals("grafico")) {
            JsonObject u = find("USUARIOS", "ID", usuario);
            if (u == null) return null;
            Map<String, Integer> meses = new TreeMap<>();
            for (JsonObject p : all(pagos(u))) meses.merge(s(p, "FECHA").substring(0, 7), p.get("PAGO").getAsInt(), Integer::sum);
            StringBuilder sb = new StringBuilder("<h1>Incentivos por mes</h1><table><tr><th>Mes</th><th>Monto</th></tr>");
            meses.forEach((mes, monto) -> sb.append("<tr><td>").append(mes).append("</td><td>₡").append(monto).append("</td></tr>"));
            html = sb.append("</table>").toString();
        } else if (paginas.has(name)) {
            html = paginas.get(name).getAsString();
        } else {
            return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>";
    }

    // --- helpers over the JSON state ---

    /** Adds the entry to the list with the next ID and answers that ID. */
    private JsonObject guarda(String list, JsonObject entry) {
        entry.addProperty("ID", next(list, "ID"));
        db.getAsJsonArray(list).add(entry);
        return o("ID", entry.get("ID"));
    }

    private int next(String list, String key) {
        return all(list).stream().filter(e -> e.has(key)).mapToInt(e -> e.get(key).getAsInt()).max().orElse(0) + 1;
    }

    private List<JsonObject> all(String list) {
        return all(db.getAsJsonArray(list));
    }

    private static List<JsonObject> all(JsonArray a) {
        List<JsonObject> res = new ArrayList<>();
        for (JsonElement e : a) res.add(e.getAsJsonObject());
        return res;
    }

    /** The user's entries in the list, newest first. */
    private List<JsonObject> mine(String list, JsonObject u) {
        List<JsonObject> res = new ArrayList<>();
        for (JsonObject e : all(list)) if (s(e, "USUARIO").equals(s(u, "ID"))) res.add(0, e);
        return res;
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonObject e : all(list)) if (s(e, key).equals(value)) return e;
        return null;
    }

    private static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a) if (e.getAsString().equals(value)) return true;
        return false;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String fecha(JsonObject entry) {
        return s(entry, "FECHA").substring(0, 10);
    }

    private static String ahora() {
        return LocalDateTime.now().format(HORA);
    }

    private static JsonElement parse(String json) {
        return json == null || json.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(json);
    }

    /** Great-circle distance in km. */
    private static double dist(double lat, double lon, String... to) {
        double la = Math.toRadians(Double.parseDouble(to[0].trim())), lo = Math.toRadians(Double.parseDouble(to[1].trim()));
        double a = Math.pow(Math.sin((la - Math.toRadians(lat)) / 2), 2)
                + Math.cos(la) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin((lo - Math.toRadians(lon)) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) r.add(k, from.has(k) ? from.get(k).deepCopy() : JsonNull.INSTANCE);
        return r;
    }

    /** A JSON object from key, value pairs. */
    private static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) r.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) r.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) r.addProperty((String) kv[i], (Boolean) v);
            else r.addProperty((String) kv[i], v == null ? null : v.toString());
        }
        return r;
    }

    private static JsonObject err(String msg) {
        return o("ERROR", msg);
    }
}
