/*
 * Parses JSON text with recursive descent into LinkedHashMap (keeping key order), ArrayList,
 * String, Double, Boolean or null. One instance holds the text and a cursor, position, that every
 * helper reads and advances. parse creates an instance, reads one value and rejects any
 * non-whitespace left after it. Every failure is an IllegalArgumentException with the cursor
 * position appended, including duplicate keys and numbers that overflow to infinity.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonSimple {
  private final String source; private int position;
  private JsonSimple(String source) { this.source = source; }

  /**
   * Null is rejected here; an empty or blank string fails in parseValue with "Fin inesperado".
   */
  public static Object parse(String value) {
    if (value == null) throw new IllegalArgumentException("JSON vacio");
    JsonSimple parser = new JsonSimple(value); Object result = parser.parseValue();
    parser.skipWhitespace(); if (parser.position != value.length()) throw parser.error("Texto despues del JSON");
    return result;
  }

  /**
   * The position is read at the moment of failure, often just past the offending character because
   * nextChar has already advanced.
   */
  private IllegalArgumentException error(String message) { return new IllegalArgumentException(message + " (posicion " + position + ")"); }
  private void skipWhitespace() { while (position < source.length() && Character.isWhitespace(source.charAt(position))) position++; }
  /**
   * Every read goes through here, so running past the end always raises "Fin inesperado" rather
   * than an index exception.
   */
  private char nextChar() { if (position >= source.length()) throw error("Fin inesperado"); return source.charAt(position++); }
  private void expect(char value) { skipWhitespace(); if (nextChar() != value) throw error("Se esperaba '" + value + "'"); }

  /**
   * Dispatches on the first non-space character. Literals are matched by prefix only, so in
   * "[trueX]" the X is caught later by the separator check.
   */
  private Object parseValue() {
    skipWhitespace(); if (position >= source.length()) throw error("Fin inesperado");
    char c = source.charAt(position);
    if (c == '{') return parseObject();
    if (c == '[') return parseArray();
    if (c == '"') return parseString();
    if (c == 't' && source.startsWith("true", position)) { position += 4; return Boolean.TRUE; }
    if (c == 'f' && source.startsWith("false", position)) { position += 5; return Boolean.FALSE; }
    if (c == 'n' && source.startsWith("null", position)) { position += 4; return null; }
    if (c == '-' || (c >= '0' && c <= '9')) return parseNumber();
    throw error("Valor JSON invalido");
  }

  private Map<String,Object> parseObject() {
    expect('{'); Map<String,Object> object = new LinkedHashMap<>(); skipWhitespace();
    // Handles "{}" before the loop, because the loop requires a key.
    if (position < source.length() && source.charAt(position) == '}') { position++; return object; }
    while (true) {
      skipWhitespace(); if (position >= source.length() || source.charAt(position) != '"') throw error("Clave invalida");
      String key = parseString(); expect(':'); Object value = parseValue();
      // A repeated key is an error rather than overwriting the earlier value.
      if (object.containsKey(key)) throw error("Clave duplicada: " + key); object.put(key, value);
      skipWhitespace(); char next = nextChar(); if (next == '}') return object; if (next != ',') throw error("Se esperaba coma o llave");
    }
  }

  private List<Object> parseArray() {
    expect('['); List<Object> list = new ArrayList<>(); skipWhitespace();
    if (position < source.length() && source.charAt(position) == ']') { position++; return list; }
    while (true) { list.add(parseValue()); skipWhitespace(); char next = nextChar(); if (next == ']') return list; if (next != ',') throw error("Se esperaba coma o corchete"); }
  }

  private String parseString() {
    expect('"'); StringBuilder text = new StringBuilder();
    while (true) {
      // Raw characters below 0x20 must be escaped inside strings, so they are rejected.
      char c = nextChar(); if (c == '"') return text.toString(); if (c < 0x20) throw error("Control invalido en cadena");
      if (c != '\\') { text.append(c); continue; }
      char escaped = nextChar();
      switch (escaped) {
        case '"': text.append('"'); break; case '\\': text.append('\\'); break;
        case '/': text.append('/'); break; case 'b': text.append('\b'); break;
        case 'f': text.append('\f'); break; case 'n': text.append('\n'); break;
        case 'r': text.append('\r'); break; case 't': text.append('\t'); break;
        case 'u': if (position + 4 > source.length()) throw error("Unicode incompleto");
          if (!source.substring(position, position + 4).matches("[0-9a-fA-F]{4}")) throw error("Unicode invalido");
          text.append((char) Integer.parseInt(source.substring(position, position + 4), 16));
          position += 4; break;
        default: throw error("Escape invalido");
      }
    }
  }

  /**
   * Accepts an optional minus, then either a single 0 or a digit 1-9 followed by digits, then an
   * optional fraction and exponent. For "01" only "0" is read here, so the top-level call fails
   * with "Texto despues del JSON". "-1.5e3" returns -1500.0; every number comes back as a Double.
   */
  private Number parseNumber() {
    int start = position; if (source.charAt(position) == '-') position++;
    if (position >= source.length()) throw error("Numero incompleto");
    if (source.charAt(position) == '0') position++;
    else if (source.charAt(position) >= '1' && source.charAt(position) <= '9') { while (position < source.length() && Character.isDigit(source.charAt(position))) position++; }
    else throw error("Numero invalido");
    if (position < source.length() && source.charAt(position) == '.') {
      position++; int decimals = position;
      while (position < source.length() && Character.isDigit(source.charAt(position))) position++;
      if (decimals == position) throw error("Decimal invalido");
    }
    if (position < source.length() && (source.charAt(position) == 'e' || source.charAt(position) == 'E')) {
      position++; if (position < source.length() && (source.charAt(position) == '+' || source.charAt(position) == '-')) position++;
      int exponent = position; while (position < source.length() && Character.isDigit(source.charAt(position))) position++;
      if (exponent == position) throw error("Exponente invalido");
    }
    // Text like "1e999" passes the grammar but parses to Infinity, so it is rejected.
    try { double number = Double.parseDouble(source.substring(start, position)); if (!Double.isFinite(number)) throw error("Numero no finito"); return number; }
    catch (NumberFormatException error) { throw error("Numero invalido"); }
  }
}
