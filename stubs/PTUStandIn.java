/*
 * Stand-in for the PTU, the eye tracker's box, which these machines lack. It is not the box: it
 * holds the box's settings and reports them to the app over TCP 127.0.0.2:60010, takes the
 * app's commands, and streams the JPEG pictures and the raw 8 kHz mu-law audio named on its command
 * line over UDP, as the box streams its cameras and microphone.
 *
 * java stubs/PTUStandIn.java --left L.jpg --right R.jpg --scene S.jpg --audio A.ulaw [options]
 *   --host H               where the UDP streams go (127.0.0.1)
 *   --version N            box version (1)
 *   --gain N               eye camera gain (12)
 *   --profile NAME         profile name (ETDefault)
 *   --eye-quality N        eye camera quality (50)
 *   --scene-quality N      scene camera quality (50)
 *   --power N              power source, above 0 when charging (0)
 *   --battery N            battery capacity in percent (80)
 *   --sdcard N             SD card use in percent (40)
 *   --headphone N          headphone volume (8)
 *   --mic-gain N           microphone gain (8)
 *   --no-eye-glass, --no-sd-card, --sd-card-full
 *                          SD recording then fails with the box's error code
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PTUStandIn {
    static final int TAG = 0x20414753;
    static final int MAX_DATAGRAM = 65000;

    final Map<String, String> m_Options;
    int m_Version, m_EyeCamGain, m_EyeQuality, m_SceneQuality, m_PowerSource, m_BatteryCapacity;
    int m_SDCardCapacity, m_HeadphoneVolume, m_MicrophoneGain, m_RecordingStatus = 0;
    String m_ProfileName, m_FileName = "";
    final long m_Start = System.nanoTime();

    PTUStandIn(Map<String, String> options) {
        m_Options = options;
        m_Version = number("--version", 1);
        m_EyeCamGain = number("--gain", 12);
        m_ProfileName = options.getOrDefault("--profile", "ETDefault");
        m_EyeQuality = number("--eye-quality", 50);
        m_SceneQuality = number("--scene-quality", 50);
        m_PowerSource = number("--power", 0);
        m_BatteryCapacity = number("--battery", 80);
        m_SDCardCapacity = number("--sdcard", 40);
        m_HeadphoneVolume = number("--headphone", 8);
        m_MicrophoneGain = number("--mic-gain", 8);
    }

    int number(String name, int value) {
        return m_Options.containsKey(name) ? Integer.parseInt(m_Options.get(name)) : value;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                options.put(args[i], args[++i]);
            } else {
                options.put(args[i], "");
            }
        }
        for (String name : new String[] {"--left", "--right", "--scene", "--audio"}) {
            if (!options.containsKey(name)) {
                System.err.println("usage: java stubs/PTUStandIn.java --left L.jpg --right R.jpg "
                        + "--scene S.jpg --audio A.ulaw [options]");
                System.exit(2);
            }
        }
        PTUStandIn box = new PTUStandIn(options);
        new Thread(box::StreamVideo).start();
        new Thread(box::StreamAudio).start();
        box.ServeCommands();
    }

    // ---- TCP commands ----

    void ServeCommands() throws IOException {
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 60010));
            System.out.println("PTU stand-in: commands on 127.0.0.2:60010");
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("PTU stand-in: app connected");
                    Serve(client.getInputStream(), client.getOutputStream());
                } catch (IOException e) {
                    System.out.println("PTU stand-in: " + e.getMessage());
                }
                System.out.println("PTU stand-in: app gone");
            }
        }
    }

    /** Reads the app's frames, skipping bytes that start none, such as its keep-alive text. */
    void Serve(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        ByteBuffer view = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        int count = 0;
        while (true) {
            int read = in.read(buffer, count, buffer.length - count);
            if (read < 0)
                return;
            count += read;
            int start = 0;
            while (count - start >= 16) {
                int length = view.getInt(start + 4);
                if (view.getInt(start) != TAG || length < 16 || length > buffer.length) {
                    start++;
                    continue;
                }
                if (count - start < length)
                    break;
                int sum = 0;
                for (int i = start; i < start + length; i++)
                    sum += buffer[i] & 0xFF;
                if ((sum & 0xFF) == 0)
                    Handle(view.getInt(start + 8), Arrays.copyOfRange(buffer, start + 16, start + length), out);
                start += length;
            }
            System.arraycopy(buffer, start, buffer, 0, count - start);
            count -= start;
        }
    }

    synchronized void Handle(int id, byte[] payload, OutputStream out) throws IOException {
        int argument = payload.length >= 4
                ? ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt(0) : 0;
        switch (id) {
            case 0x000:
                SendInt(out, 0x000, m_Version);
                SendInt(out, 0x129, m_EyeCamGain);
                SendText(out, 0x131, m_ProfileName);
                SendInt(out, 0x136, m_EyeQuality);
                SendInt(out, 0x138, m_SceneQuality);
                SendText(out, 0x133, m_FileName);
                SendInt(out, 0x140, m_PowerSource);
                SendInt(out, 0x141, m_BatteryCapacity);
                SendInt(out, 0x142, m_SDCardCapacity);
                SendInt(out, 0x147, m_HeadphoneVolume);
                SendInt(out, 0x149, m_MicrophoneGain);
                SendInt(out, 0x151, m_RecordingStatus);
                break;
            case 0x128:
                m_EyeCamGain = argument;
                SendInt(out, 0x129, m_EyeCamGain);
                break;
            case 0x130:
                m_ProfileName = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                SendText(out, 0x131, m_ProfileName);
                break;
            case 0x137:
                m_EyeQuality = argument;
                SendInt(out, 0x136, m_EyeQuality);
                break;
            case 0x139:
                m_SceneQuality = argument;
                SendInt(out, 0x138, m_SceneQuality);
                break;
            case 0x146:
                m_HeadphoneVolume = argument;
                SendInt(out, 0x147, m_HeadphoneVolume);
                break;
            case 0x148:
                m_MicrophoneGain = argument;
                SendInt(out, 0x149, m_MicrophoneGain);
                break;
            case 0x134:
                int error = m_Options.containsKey("--no-eye-glass") ? 0x80000200
                        : m_Options.containsKey("--no-sd-card") ? 0x80000300
                        : m_Options.containsKey("--sd-card-full") ? 0x80000301 : 0;
                if (error != 0) {
                    SendInt(out, 0x134 | 0x40000000, error);
                } else {
                    m_RecordingStatus = 1;
                    m_FileName = m_ProfileName
                            + new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
                    SendInt(out, 0x151, m_RecordingStatus);
                    SendText(out, 0x133, m_FileName);
                }
                break;
            case 0x135:
                m_RecordingStatus = 0;
                SendInt(out, 0x151, m_RecordingStatus);
                break;
            default:
                break;
        }
    }

    void SendInt(OutputStream out, int id, int value) throws IOException {
        Send(out, id, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    void SendText(OutputStream out, int id, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Send(out, id, Arrays.copyOf(bytes, bytes.length + 1));
    }

    /** Header at 0, total length at 4, ID at 8, checksum byte at 12: all bytes sum to 0 mod 256. */
    static void Send(OutputStream out, int id, byte[] payload) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(16 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(0, TAG).putInt(4, 16 + payload.length).putInt(8, id);
        frame.position(16);
        frame.put(payload);
        int sum = 0;
        for (byte b : frame.array())
            sum += b & 0xFF;
        frame.put(12, (byte) -sum);
        out.write(frame.array());
        out.flush();
    }

    // ---- UDP streams ----

    /** The three pictures at 30 frames a second; a picture larger than one datagram goes in parts. */
    void StreamVideo() {
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress host = InetAddress.getByName(m_Options.getOrDefault("--host", "127.0.0.1"));
            byte[][] images = {Files.readAllBytes(Paths.get(m_Options.get("--left"))),
                    Files.readAllBytes(Paths.get(m_Options.get("--right"))),
                    Files.readAllBytes(Paths.get(m_Options.get("--scene")))};
            int[] types = {0x100, 0x101, 0x102};
            int[] ports = {60002, 60003, 60001};
            for (long frame = 0; ; frame++) {
                long timeStamp = System.nanoTime() - m_Start + 1_000_000_000L;
                for (int s = 0; s < 3; s++) {
                    for (int offset = 0; offset < images[s].length; offset += MAX_DATAGRAM) {
                        int part = Math.min(MAX_DATAGRAM, images[s].length - offset);
                        ByteBuffer packet = ByteBuffer.allocate(40 + part).order(ByteOrder.LITTLE_ENDIAN);
                        packet.putInt(0, TAG).putInt(8, types[s]).putInt(24, images[s].length)
                                .putInt(28, offset).putLong(32, timeStamp);
                        packet.position(40);
                        packet.put(images[s], offset, part);
                        socket.send(new DatagramPacket(packet.array(), packet.capacity(), host, ports[s]));
                    }
                }
                Sleep(m_Start + (frame + 1) * 1_000_000_000L / 30);
            }
        } catch (IOException e) {
            System.out.println("PTU stand-in: video stopped: " + e.getMessage());
        }
    }

    /** The audio file in packets of 320 samples every 40 ms, looping. */
    void StreamAudio() {
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress host = InetAddress.getByName(m_Options.getOrDefault("--host", "127.0.0.1"));
            byte[] audio = Files.readAllBytes(Paths.get(m_Options.get("--audio")));
            if (audio.length == 0)
                return;
            int position = 0;
            for (long packetNo = 0; ; packetNo++) {
                ByteBuffer packet = ByteBuffer.allocate(52 + 320).order(ByteOrder.LITTLE_ENDIAN);
                packet.putInt(0, TAG).putInt(8, 0x103).putInt(24, 320).putInt(28, 52 + 320);
                for (int i = 0; i < 320; i++) {
                    packet.put(52 + i, audio[position]);
                    position = (position + 1) % audio.length;
                }
                socket.send(new DatagramPacket(packet.array(), packet.capacity(), host, 60004));
                Sleep(m_Start + (packetNo + 1) * 40_000_000L);
            }
        } catch (IOException e) {
            System.out.println("PTU stand-in: audio stopped: " + e.getMessage());
        }
    }

    static void Sleep(long until) {
        long wait = until - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
