/*
 * Stand-in for a Gruber drink dispenser on UDP, not the real device: it answers the telegrams of
 * DispenserGruberController from what it learnt (articles, waiters' credits, tapped drinks).
 * Start: java stubs/GruberDispenser.java PORT
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class GruberDispenser {

    static final char STX = 2, ETX = 3, ENQ = 5, ACK = 6, NAK = 21;
    static final String DISPENSER = "001";
    static final List<String[]> articles = new ArrayList<>(); // {plu(4), title(18)}
    static final Map<String, Map<String, Integer>> credits = new LinkedHashMap<>(); // waiter -> plu -> amount
    static final Deque<String> tapped = new ArrayDeque<>(); // waiter(3) + plu(4) + amount(5)
    static boolean reported = false; // the oldest tapped drink was sent and waits for ACK
    static int number = 0;

    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]));
        System.out.println("GruberDispenser ready on port " + args[0]);
        byte[] buffer = new byte[512];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String in = new String(buffer, 0, packet.getLength(), ISO_8859_1);
            String out = answer(in);
            System.out.println("received " + show(in) + " -> " + (out == null ? "no answer" : show(out)));
            if (out != null) {
                byte[] bytes = out.getBytes(ISO_8859_1);
                socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            }
        }
    }

    static String answer(String in) {
        char first = in.charAt(0);
        if (first == ENQ) {
            if (tapped.isEmpty()) {
                return "" + NAK;
            }
            reported = true;
            number = number % 99 + 1;
            String drink = tapped.peek(); // waiter, party 0, table 0, plu(5), amount, operator, dispenser
            return record(drink.substring(0, 3) + "0" + "0000" + "0" + drink.substring(3) + "+" + DISPENSER
                    + "0000" + String.format("%02d", number));
        }
        if (first == ACK || first == NAK) {
            if (first == ACK && reported) {
                tapped.poll();
            }
            reported = false;
            return null;
        }
        int end = in.length() - 2;
        if (first != STX || end < 2 || in.charAt(end) != ETX || lrc(in.substring(1, end + 1)) != in.charAt(end + 1)) {
            return "" + NAK;
        }
        String t = in.substring(1, end);
        switch (t.charAt(0)) {
            case 'p': { // article: plu(4) title(18) type 0 food, 1 beverage, 2 and 3 delete
                String plu = t.substring(1, 5);
                articles.removeIf(a -> a[0].equals(plu));
                if (t.charAt(23) <= '1') {
                    articles.add(new String[] {plu, t.substring(5, 23)});
                }
                return "" + ACK;
            }
            case 'n': { // test get: article at position (from 1)
                int position = t.charAt(1) - '0';
                if (position < 1 || position > articles.size()) {
                    return "" + NAK;
                }
                String[] a = articles.get(position - 1);
                return record("n" + a[0] + a[1].substring(0, 16));
            }
            case 'b': // credit: waiter(3) plu(4) sign amount(5); a credit is tapped at once
            case 's': { // cancel
                String waiter = t.substring(1, 4), plu = t.substring(4, 8);
                int amount = Integer.parseInt(t.substring(9, 14)) * (t.charAt(8) == '-' ? -1 : 1);
                credits.computeIfAbsent(waiter, w -> new LinkedHashMap<>()).merge(plu, amount, Integer::sum);
                if (t.charAt(0) == 'b') {
                    tapped.add(waiter + plu + t.substring(9, 14));
                }
                return "" + ACK;
            }
            case 'm': { // waiter credits: waiter(3) position (from 1) among the plus he got credits for
                String waiter = t.substring(1, 4);
                List<Map.Entry<String, Integer>> list = new ArrayList<>(credits.getOrDefault(waiter, Map.of()).entrySet());
                int position = t.charAt(4) - '0';
                if (position < 1 || position > list.size()) {
                    return "" + NAK;
                }
                Map.Entry<String, Integer> e = list.get(position - 1);
                return record("m" + waiter + DISPENSER + e.getKey() + (e.getValue() < 0 ? "-" : "+")
                        + String.format("%05d", Math.abs(e.getValue())));
            }
            case 'a': // test send: plu(4) status price(7) title(25)
                return "" + (t.length() == 42 ? ACK : NAK);
            default:
                return "" + ACK;
        }
    }

    static String record(String body) {
        return STX + body + ETX + lrc(body + ETX);
    }

    static char lrc(String s) {
        char lrc = 0;
        for (char c : s.toCharArray()) {
            lrc ^= c;
        }
        return lrc;
    }

    static String show(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(c < 32 || c > 126 ? "<" + (int) c + ">" : "" + c);
        }
        return b.toString();
    }
}
