// The page's export logic: a client for the activity's message port, and a backup that zips the
// picked files (stored entries with CRC-32 and UTF-8 names) and sends them as begin, chunks in
// order and finish.

// Sends requests as JSON {id, command, args} and resolves each with the reply's data, or rejects
// it with the reply's error code, matched by id.
export function connect(port) {
  const waiting = new Map(); let next = 0;
  port.onmessage = (event) => {
    const reply = JSON.parse(event.data), handlers = waiting.get(reply.id);
    if (!handlers) return; waiting.delete(reply.id);
    if ('error' in reply) handlers.reject(new Error(reply.error)); else handlers.resolve(reply.data);
  };
  return (command, args) => new Promise((resolve, reject) => {
    const id = String(++next); waiting.set(id, { resolve, reject });
    port.postMessage(JSON.stringify({ id, command, args }));
  });
}

const table = new Uint32Array(256).map((_, n) => {
  for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
  return n >>> 0;
});
function crc32(bytes) {
  let crc = 0xffffffff;
  for (const byte of bytes) crc = table[(crc ^ byte) & 255] ^ (crc >>> 8);
  return (crc ^ 0xffffffff) >>> 0;
}

// entries: [{name, bytes}]. Every entry is stored, dated 1980-01-01, with bit 11 set for UTF-8;
// "made by" Unix keeps unzip from reading the names as a DOS code page.
function zip(entries) {
  const parts = [], central = []; let offset = 0;
  for (const { name, bytes } of entries) {
    const encoded = new TextEncoder().encode(name), crc = crc32(bytes);
    const local = new DataView(new ArrayBuffer(30));
    local.setUint32(0, 0x04034b50, true); local.setUint16(4, 20, true); local.setUint16(6, 0x0800, true);
    local.setUint16(12, 0x21, true); local.setUint32(14, crc, true);
    local.setUint32(18, bytes.length, true); local.setUint32(22, bytes.length, true);
    local.setUint16(26, encoded.length, true);
    const record = new DataView(new ArrayBuffer(46));
    record.setUint32(0, 0x02014b50, true); record.setUint16(4, 0x0314, true); record.setUint16(6, 20, true);
    record.setUint16(8, 0x0800, true); record.setUint16(14, 0x21, true); record.setUint32(16, crc, true);
    record.setUint32(20, bytes.length, true); record.setUint32(24, bytes.length, true);
    record.setUint16(28, encoded.length, true); record.setUint32(42, offset, true);
    parts.push(local, encoded, bytes); central.push(record, encoded);
    offset += 30 + encoded.length + bytes.length;
  }
  const end = new DataView(new ArrayBuffer(22));
  end.setUint32(0, 0x06054b50, true); end.setUint16(8, entries.length, true);
  end.setUint16(10, entries.length, true);
  end.setUint32(12, central.reduce((sum, part) => sum + part.byteLength, 0), true); end.setUint32(16, offset, true);
  const all = [...parts, ...central, end], out = new Uint8Array(all.reduce((sum, part) => sum + part.byteLength, 0));
  let at = 0;
  for (const part of all) { out.set(new Uint8Array(part.buffer, part.byteOffset, part.byteLength), at); at += part.byteLength; }
  return out;
}

function base64(bytes) {
  let text = '';
  for (const byte of bytes) text += String.fromCharCode(byte);
  return btoa(text);
}

// Zips the files and sends them under name, as typed; the activity checks it. state holds the
// transfer id and is flagged cancelled by the page's Cancel, which stops the chunks. Resolves with
// the activity's {name, size, path}; rejects with the error code.
export async function createBackup(request, files, name, state) {
  const entries = [];
  for (const file of files) entries.push({ name: file.name, bytes: new Uint8Array(await file.arrayBuffer()) });
  const bytes = zip(entries), transfer = state.transfer;
  await request('begin', { transfer, bytes: bytes.length, name });
  for (let offset = 0; offset < bytes.length; offset += 32768) {
    if (state.cancelled) throw new Error('CANCELLED');
    await request('chunk', { transfer, offset, data: base64(bytes.subarray(offset, offset + 32768)) });
  }
  return request('finish', { transfer });
}
