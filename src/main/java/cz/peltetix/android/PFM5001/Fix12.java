/*
 * Builds and checks the 12-byte frames of a serial command protocol sent over a Bluetooth4000
 * link, and converts 32-bit floats between the device's PIC layout and IEEE 754. A request frame
 * is 0xA5, the sender address ADR_PC, netAdr, the command byte, three parameters, four data bytes
 * and one CRC byte, assembled in the shared buffer by command(). Replies are read back into buffer
 * and checked by receiveData(), and response() then copies their fields into instance fields that
 * readReg() formats. setBluetooth() must run before any send, because writeFile() writes through
 * bluetooth4000. Both CRC routines shift through a 16-bit register with polynomial 0xA300 and keep
 * only a high part.
 */
package cz.peltetix.android.PFM5001;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Fix12 {
    public final int CRC_POLYNOM     = 0xA300;
    public final byte ADR_PC         = 2;
    public final byte CM_RESET       = 0;
    public final byte CM_START       = 1;
    public final byte CM_STOP        = 2;
    public final byte CM_SAFE        = 3;
    public final byte CM_TEST        = 4;
    public final byte CM_READ_REG    = 5;
    public final byte CM_WRITE_REG   = 6;
    public final byte CM_READ_MEM    = 7;
    public final byte CM_WRITE_MEM   = 8;
    public final byte CM_READ_1024   = 9;
    public final byte CM_ERASE_FL    = 10;
    public final byte CM_SERVISNI_MOD= 10;
    public final byte CM_READ_16K    = 13;
    public final byte CM_SET_SPEED   = 11;
    public final byte CM_ZERO        = 20;
    public final byte CM_SET_SLEEP_TIME = 21;
    public final byte CM_SET_TIME    = 22;
    public final byte CM_SET_DATE    = 23;
    public final byte CM_START_RECORD= 29;
    public final byte CM_POWER_OFF   = 30;
    public final byte CM_ERASE_RECORDS = 31;
    public final byte CM_STOP_RECORD = 32;
    public final byte CM_READ_ALL    = 33;
    public final byte CM_READ_128    = 34;
    public final byte CM_WRITE_128   = 35;
    public final byte CM_SET_ROUTERS = 41;
    public final byte CM_READ_RSSI   = 42;

    public final byte CM_BOOTMODE    = 12;
    public final byte CM_MEASURE     = 13;
    public final byte CM_SET_OUTPUT  = 14;
    public final byte CM_CTI_MBUS    = 15;
    public final byte CM_CTI_STX     = 16;
    public final byte CM_WRITE_CODE  = 20;

    public final byte RG_STATUS       = 0;
    public final byte RG_ADR_FLASH    = 1;
    public final byte RG_RINGS        = 2;
    public final byte RG_MIN_HOD_DEN_MESIC = 3;
    public final byte RG_ROK          = 4;
    public final byte CM_PRECTI_ADR_ID = 10;
    public final byte CM_ZMER_TEPL      = 11;
    public final byte CM_ZMER_EN_OBJ    = 12;
    public final byte CM_ZMER_BAT       = 13;
    public final byte CM_PRECTI_CIT     = 14;
    public final byte CM_NULUJ_CIT      = 15;
    public final byte CM_INIT_MBUS      = 16;
    public final byte CM_GEN_PULZY      = 17;
    public final byte CM_ZMER_CIT_AB    = 18;


    public final byte RG_PFM_TLAK     = 1;
    public final byte RG_ENERGIE      = 1;
    public final byte RG_OBJEM        = 2;
    public final byte RG_CITAC_A     = 3;
    public final byte RG_CITAC_B     = 4;
    public final byte RG_CAS_PROVOZU  = 5;
    public final byte RG_VYSSI_T      = 6;
    public final byte RG_NIZSI_T      = 7;
    public final byte RG_VYKON        = 8;
    public final byte RG_PRUTOK       = 9;
    public final byte RG_BATERIE      = 10;
    public final byte RG_ZAT_BATERIE  = 11;
    public final byte RG_CITAC_1      = 12;
    public final byte RG_CITAC_2      = 13;
    public final byte RG_ADR_SON      = 14;
    public final byte RG_ID_SON       = 15;
    public final byte RG_PULZY1       = 16;
    public final byte RG_PULZY2       = 17;
    public final byte RG_PULZY3       = 18;
    public final byte RG_JEDNOTKY_E   = 19;
    public final byte RG_JEDNOTKY_O   = 20;
    public final byte RG_JEDNOTKY_A   = 21;
    public final byte RG_JEDNOTKY_B   = 22;

    public final byte TYP_4_BYTES = 4;
    public final byte TYP_3_BYTES = 3;
    public final byte TYP_BYTE  = 1;
    public final byte TYP_INT   = 2;
    /**
     * The low three bits of each type code give the value's byte count, which response() uses:
     * TYP_WORD 0x12 gives 2, TYP_FLOAT 0x24 and TYP_IFLOAT 0x34 give 4.
     */
    public final byte TYP_WORD  = 18;  // 0x12
    public final byte TYP_FLOAT = 36;  // 0x24
    public final byte TYP_IFLOAT =52;  // 0x34

    /**
     * responseExtraBytes() expects exactly this many data bytes plus one CRC byte, so 101 bytes in
     * all.
     */
    public final int extraBytesInResponse = 100;

    int timeOut;
    int timeWaiting;
    /**
     * The address placed in byte 2 of every request: broadcast() sets 0 and pointToPoint() sets 1,
     * and response() checks the reply address only when netAdr is above 1.
     */
    byte netAdr;
    byte recAdr;

    /**
     * Shared by command(), which builds each request here, and crc(), which reads bytes 1..10 of
     * this array, so a frame must be fully filled before crc() runs.
     */
    byte[] buffer = new byte[1024];
    byte[] bufferExt = new byte[1024];
    /**
     * 128 data bytes plus one CRC byte; responseExtraBytes() copies its payload here before
     * checking it.
     */
    byte[] buffer128 = new byte[129];

    byte length;
    int responseByte;
    int responseWord;
    byte typReg, par1, par2, par3, jednotka;
    int nPocet;
    int nPocet2;
    public Ubyte ubyte = new Ubyte();


    Bluetooth4000 bluetooth4000 = null;

    Fix12() {
        Init();
    }

    void setBluetooth(Bluetooth4000 bluetooth) {
        this.bluetooth4000 = bluetooth;
    }

    int readFile(byte buffer[], int count) { return 0; }
    void writeFile(byte buffer[], int count) { bluetooth4000.write(buffer, count); }
    void sleep(int delayTime) { }
    void Init() {
        timeOut = 333;
        timeWaiting = 0;
        pointToPoint();
    }

    void setAdr(byte adr) { netAdr = adr; }
    void broadcast() { netAdr = 0; }
    void pointToPoint() { netAdr = 1; }

    void sendData(byte buffer[], int length) { writeFile(buffer, length); }

    /**
     * Reads the fixed 12-byte header and rejects it on short length, a start byte other than 0x5A,
     * or a CRC mismatch; crc() is computed over the header now in buffer, so this works only when
     * the caller passes the shared buffer itself. When command byte 0x22 comes back, buffer[4]
     * counts the payload bytes that follow; they are read into bufferExt with a trailing CRC
     * checked by crcLen.
     */
    boolean receiveData(byte buffer[]) {
        nPocet = readFile(buffer, 12);
        if (nPocet < 12) return false; // chyba
        if (buffer[0] != 0x5A) return false; // chyba
        if (crc() != buffer[11]) return false; // chyba
        if (buffer[3] == 0x22) {
            int delka = ubyte.seti(buffer[4]); //pocet bytu za hlavickou
            nPocet2 = readFile(bufferExt, delka+1); // plus 1 = CRC2
            if (nPocet2 < delka+1) return false;
            if (crcLen(bufferExt, delka) != bufferExt[delka]) return false;  // jina CRC pro data
        }
        return true; // ok
    }
    boolean receive1024(byte buffer[]) {
        nPocet = readFile(buffer, 1025);
        if (nPocet < 1025) return false;  // chyba
        if (crcLen(buffer,1024) != buffer[1024]) return false;  // jina CRC2 pro data

        return true;
    }

    boolean receive128(byte buffer[]) {
        nPocet = readFile(buffer, 129);
        if (nPocet < 129) return false;  // chyba
        if (crcLen(buffer,128) != buffer[128]) return false;  // jina CRC2 pro data
        return true;
    }

    /**
     * Any non-null pole must hold at least four bytes, which become frame bytes 7..10; a null pole
     * sends zeros there. The method always returns true once the frame is handed to sendData.
     */
    boolean command(byte cm, byte p1, byte p2, byte p3, byte pole[]) {
        ubyte.set(p1);
        ubyte.integer();

        buffer[0] = (byte)0xA5;
        buffer[1] = ADR_PC;
        buffer[2] = netAdr;
        buffer[3] = cm;
        buffer[4] = p1;
        buffer[5] = p2;
        buffer[6] = p3;
        if (pole == null) {
            buffer[7] = buffer[8] = buffer[9] = buffer[10] = 0;
        } else {
            buffer[7] = pole[0];
            buffer[8] = pole[1];
            buffer[9] = pole[2];
            buffer[10] = pole[3];
        }
        buffer[11] = crc();
        sendData(buffer, 12);
        return true;
    }

    /**
     * The CRC is written into pole[count], so pole needs count+1 slots, and count+1 bytes are
     * sent.
     */
    void sendExtra128(byte pole[], int count) {
        pole[count] = crcLen(pole, count);
        sendData(pole, count+1);
    }

    boolean response(byte buffer[], int nPocet) {
        if (nPocet < 12) return false;
        // Only the command byte and, when netAdr is above 1, the address are matched against the
        // request; broadcast and point-to-point replies are taken from any address.
        if (buffer[2] != netAdr && netAdr>1) return false;
        if (buffer[3] != this.buffer[3])  return false;

        par1 = buffer[4];
        length=par1;                    
        par2 = buffer[5];
        par3 = buffer[6];

        if (buffer[3]==CM_READ_REG)
        {
              // For a register read, byte 5 is the type code and its low three bits are the value
              // length, e.g. TYP_FLOAT 0x24 gives 4.
              length = (byte)(buffer[5] & 7);
              typReg = buffer[5];
              jednotka = buffer[6];
        }
        responseByte = ubyte.seti(buffer[7]);
        // Little-endian: buffer[7] is the low byte and buffer[8] the high byte, so 0x34, 0x12 give
        // 0x1234 = 4660.
        responseWord = responseByte + (ubyte.seti(buffer[8])<<8);
        return true;
    }

    public boolean responseExtraBytes(byte pole[], int nBytes) {
        if (nBytes != extraBytesInResponse+1) return false;
        for(int i=0;i<(extraBytesInResponse); i++)
            buffer128[i] = pole[i];
        return crcLen(buffer128, extraBytesInResponse) == pole[extraBytesInResponse];
    }

    boolean cmReset() { return command(CM_RESET, (byte)0, (byte)0, (byte)0, null); }
    boolean cmStart() { return command(CM_START, (byte)0, (byte)0, (byte)0, null);}
    boolean cmStop() { return command(CM_STOP, (byte)0, (byte)0, (byte)0, null);}
    boolean cmSafe() { return command(CM_SAFE, (byte)0, (byte)0, (byte)0, null);}
    boolean cmTest() {    return command(CM_TEST, (byte)0, (byte)0, (byte)0, null); }

    boolean ReadReg(byte reg, byte[] pole) { return command(CM_READ_REG, reg,  (byte)0, (byte)0, pole);   }

    String readReg(byte reg) {
        byte p[] = new byte[4];
        String result;

        // Any failure in sending, receiving or parsing yields an empty string rather than a value.
        if (ReadReg(reg,p)==false || receiveData(buffer)==false || response(buffer, nPocet)==false) return ("");
        // typReg and the register value in bytes 7..10 come from the reply just parsed.
        System.arraycopy(buffer, 7, p, 0, 4);
        switch (typReg)
        {
            case TYP_BYTE:
                // Byte.toString prints the value as signed, so 0xFF shows as -1.
                result = Byte.toString(p[0]);
                break;
            case TYP_INT:
                result = Integer.toString(responseWord);
                break;
            case TYP_WORD:
                result = Integer.toString(responseWord);
                break;
            case TYP_FLOAT:
                // Both float type codes are decoded from PIC layout the same way.
                result = Float.toString(picToIntel(p,0));
                break;
            case TYP_IFLOAT:
                result = Float.toString(picToIntel(p,0));
                break;
            default:
                result = "*****";
                break;
        }
        return result;

    }

    boolean writeReg(byte regAdr, byte[] buffer4bytes, byte p2, byte p3) { return command(CM_WRITE_REG, regAdr, p2, p3, buffer4bytes); }
    /**
     * Only the low 16 bits of memAddr are sent, low byte in p2 and high byte in p3.
     */
    boolean writeMem(int memAddr, byte[] buffer128bytes, byte nPocetBytu) { return command(CM_WRITE_MEM, nPocetBytu, loByte(memAddr), hiByte(memAddr), buffer128bytes); }
    boolean readMem(int memAddr, byte[] buffer4bytes, byte p2) { return command(CM_READ_MEM, p2, loByte(memAddr), hiByte(memAddr), buffer4bytes); }

    /**
     * Sends data in passes of at most 128 bytes: each pass sends a CM_WRITE_128 header, then the
     * payload with its CRC appended by sendExtra128, which writes that CRC into
     * buffer128bytes[poslatBytu]. The address advances by 128 per pass.
     */
    boolean writeMemExt(long memAddr, byte[] buffer128bytes, byte nPocetBytu) {
        int celkemBytu = nPocetBytu;
        int nBytu=128;
        byte zbyva = (byte)(celkemBytu);
        int retry=4;
        do {

            byte poslatBytu = (byte)(zbyva > nBytu ? nBytu : zbyva);

            if (command(CM_WRITE_128, poslatBytu, loByte((int)memAddr), hiByte((int)memAddr), buffer128bytes) == false)
            {
                retry--;
                if (retry >= 0) {
                    // In a do-while, continue jumps to the loop condition, so the same chunk is
                    // sent again without moving memAddr.
                    continue;
                } else return false;
            }
            sendExtra128(buffer128bytes, poslatBytu);

            zbyva -= poslatBytu;
            memAddr += 128;
        } while (zbyva > 0);

        return true;
    }

    /**
     * Each pass requests up to 128 bytes and reads them plus a CRC into buffer128bytes, so a later
     * pass overwrites the earlier data. The first four bytes of buffer128bytes also go out as the
     * request's data field.
     */
    boolean readMemExt(long memAddr, byte[] buffer128bytes, byte nPocetBytu) {
        int celkemBytu = nPocetBytu;
        int nBytu=128;
        byte zbyva = (byte)(celkemBytu);
        int retry=3;
        do {

            byte precistBytu = (byte)(zbyva > nBytu ? nBytu : zbyva);

            if (command(CM_READ_128, precistBytu, loByte((int)memAddr), hiByte((int)memAddr), buffer128bytes) == false || receive128(buffer128bytes) == false)
            {
                retry--;
                if (retry >= 0) {
                    continue;
                } else return false;
            }


            zbyva -= precistBytu;
            memAddr += 128;
        } while (zbyva > 0);
        return true;
    }

    void waitMili(int cekat) { sleep(cekat); }

    void flushOutBuffer() { }

    /**
     * For 0x1234, hiByte gives 0x12 and loByte gives 0x34.
     */
    byte hiByte(int value) { return  ((byte)((value >> 8) & 0xFF)); }
    byte loByte(int value) { return  ((byte)(value & 0xFF)); }

    /**
     * CRC over header bytes 1..10 of the shared buffer; the start byte at index 0 is left out.
     */
    byte crc() {
        int crc = 0;

        for(int i=1; i< 11; i++)
        {
            ubyte.set(buffer[i]);
            // OR works as insertion here because the low byte is always zero at this point: each
            // left shift clears bit 0, and 0xA300 has a zero low byte.
            crc |= ubyte.integer();
            for(int j=0; j<8; j++)
            {
                // The test checks bit 15; e.g. 0x8000 shifts to 0x10000, XOR 0xA300 gives 0x1A300,
                // masked to 0xA300.
                if (crc >= 32768)
                    crc = (crc << 1)^CRC_POLYNOM; //Pokud cislo bude zacinat jednickou, pousti se polynom
                else crc <<= 1;
                crc &= 65535;
            };
            crc &= 65535; // mela by byt short (16bit), dole orez na MSB
        };
        return (byte)(crc >> 8); // vrati jen MSB
    };

    // kontrola cista
    byte crcLen(byte pole[], int delka)
    {
        int crc = 0;
        for(int i=0; i< delka; i++)
        {
            ubyte.set(pole[i]);
            crc |= ubyte.integer();
            for(int j=0; j<8; j++)
            {
                if (crc >= 32768)
                    crc = (crc << 1)^CRC_POLYNOM; //Pokud cislo bude zacinat jednickou, pousti se polynom
                else crc <<= 1;
                crc &= 65535;
            };
        };
        ubyte.set(crc);
        return ubyte.hi();
    };

    // prevod 32bit floatu z formatu PIC na IEEE 754
    public float picToIntel(byte bytes[], int ofs)
    {
        int tempByte[] = new int[4];
        byte tempFloat[] = new byte[4];

        ByteBuffer bb1 = ByteBuffer.allocate(16);

        tempByte[0] = ((ubyte.seti(bytes[ofs+1])&0x80)   + (ubyte.seti(bytes[ofs+0]) >> 1));        // znamenko + exponent
        tempByte[1] = ((ubyte.seti(bytes[ofs+0])&1) * 128  + (ubyte.seti(bytes[ofs+1])&0x7F));  // bit exponentu + mantisa
        tempByte[2] = ubyte.seti(bytes[ofs+2]);
        tempByte[3] = ubyte.seti(bytes[ofs+3]);

        for (int i = 0; i < tempByte.length; i++) {
            tempFloat[i] = ubyte.set(tempByte[i]);
        }

        bb1.put(tempFloat);
        return bb1.getFloat(0);
    }

    // prevod floatu z IEEE 754 do formatu PIC
    void intelToPic(byte[] pole2, int ofs, float p1)
    {
        byte tempByte[] = new byte[4];
        // Little-endian, so tempByte[3] holds the sign and exponent and tempByte[0] the lowest
        // mantissa byte.
        ByteBuffer bb1 = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        bb1.putFloat(p1);
        bb1.rewind();
        bb1.get(tempByte);

        // The lowest exponent bit (bit 7 of tempByte[2]) joins the upper seven exponent bits
        // shifted left by one to form the full exponent byte.
        pole2[ofs+0]= ubyte.set( (((tempByte[2]&0x80) / 128)  + ((ubyte.seti(tempByte[3])&0x7F)<<1)));
        pole2[ofs+1]= ubyte.set( (tempByte[2]&0x7F) + (ubyte.seti(tempByte[3])&0x80) );
        pole2[ofs+2]= tempByte[1];
        pole2[ofs+3]= tempByte[0];

    }

    // zapise float do pole v obracenem poradi bytu
    void intelToIntel(byte[] pole2, int ofs, float num)
    {
        ByteBuffer bb1 = ByteBuffer.allocate(16);
        bb1.putFloat(num);
        bb1.rewind();

        bb1.get(pole2,ofs+3,1);
        bb1.get(pole2,ofs+2,1);
        bb1.get(pole2,ofs+1,1);
        bb1.get(pole2,ofs+0,1);
    };

}
