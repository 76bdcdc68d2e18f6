// Stand-in for the export server script ExportLib.js run by PhantomJS; neither can be had here.
// A plain Node.js HTTP server written from what the Java library sends and expects. It renders nothing:
// a PDF holds the page's text only, an image is a blank PNG placeholder; proxy, module, selector,
// quality and page settings are accepted and ignored.
// Usage: node ExportLib.js -port P -libpath L -modulepath M
'use strict';
const http = require('http'), https = require('https'), fs = require('fs'), path = require('path'),
    vm = require('vm'), zlib = require('zlib'), { fileURLToPath } = require('url');

const args = {};
for (let i = 2; i < process.argv.length - 1; i += 2) args[process.argv[i].slice(1)] = process.argv[i + 1];

const PAPER = { A3: [842, 1191], A4: [595, 842], A5: [420, 595], Legal: [612, 1008], Letter: [612, 792], Tabloid: [792, 1224] };

function fail(status, message) {
    return Object.assign(new Error(message), { status });
}

function load(url) {
    if (url.startsWith('file:')) return fs.promises.readFile(fileURLToPath(url), 'utf8');
    return new Promise((resolve, reject) => (url.startsWith('https:') ? https : http).get(url, res => {
        let page = '';
        res.setEncoding('utf8');
        res.on('data', chunk => page += chunk).on('end', () => resolve(page));
    }).on('error', reject));
}

// a #id, .class or tag selector, looked for in the page's markup
function has(page, selector) {
    const name = selector.replace(/^[#.]/, '').replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
    const pattern = selector[0] === '#' ? `\\sid\\s*=\\s*["']?${name}["'\\s>]`
        : selector[0] === '.' ? `\\sclass\\s*=\\s*["']([^"']*\\s)?${name}(\\s[^"']*)?["']` : `<${name}[\\s>/]`;
    return new RegExp(pattern, 'i').test(page);
}

function script(file) {
    if (file.startsWith('file:')) file = fileURLToPath(file);
    else if (!fs.existsSync(file)) file = path.join(args.libpath, file);
    return fs.readFileSync(file, 'utf8');
}

function runJS(jsexecution) {
    const sandbox = vm.createContext({ BROWSER_PHANTOMJS: true });
    sandbox.window = sandbox;
    for (const file of jsexecution.jsfiles || []) vm.runInContext(script(file), sandbox, { filename: file });
    const result = vm.runInContext(`(function () {\n${jsexecution.functionbody || ''}\n})()`, sandbox);
    return typeof result === 'string' ? result : JSON.stringify(result);
}

function text(page) {
    const entities = { amp: '&', lt: '<', gt: '>', quot: '"', nbsp: ' ' };
    return page.replace(/<(script|style)[\s\S]*?<\/\1>/gi, ' ').replace(/<[^>]*>/g, ' ')
        .replace(/&(amp|lt|gt|quot|nbsp);/g, (m, e) => entities[e]).replace(/\s+/g, ' ').trim();
}

// a real PDF, Helvetica 12pt on pages sized from pdfConfig (paperType and orientation, or pageSize in px at dpi)
function pdf(words, config) {
    let [w, h] = PAPER[config.paperType] || PAPER.A4;
    if (config.pageSize) {
        [w, h] = [config.pageSize.width, config.pageSize.height].map(px => px * 72 / (config.dpi || 72));
    } else if (config.orientation === 'landscape') {
        [w, h] = [h, w];
    }
    const perLine = Math.max(1, Math.floor((w - 72) / 6)), perPage = Math.max(1, Math.floor((h - 72) / 14));
    const lines = [];
    let line = '';
    for (const word of words.split(' ')) {
        if (line && (line + ' ' + word).length > perLine) {
            lines.push(line);
            line = word;
        } else {
            line = line ? line + ' ' + word : word;
        }
    }
    lines.push(line);
    const escape = s => s.replace(/[\\()]/g, '\\$&').replace(/[^\x20-\x7e]/g, '?');
    const objects = ['<< /Type /Catalog /Pages 2 0 R >>', '', '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>'];
    const kids = [];
    for (let i = 0; i < lines.length; i += perPage) {
        const stream = `BT /F1 12 Tf 14 TL 36 ${h - 36} Td ` + lines.slice(i, i + perPage).map(l => `(${escape(l)}) '`).join(' ') + ' ET';
        kids.push(`${objects.length + 1} 0 R`);
        objects.push(`<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${w} ${h}] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.length + 2} 0 R >>`,
            `<< /Length ${stream.length} >>\nstream\n${stream}\nendstream`);
    }
    objects[1] = `<< /Type /Pages /Kids [${kids.join(' ')}] /Count ${kids.length} >>`;
    let out = '%PDF-1.4\n';
    const offsets = objects.map((o, i) => {
        const offset = out.length;
        out += `${i + 1} 0 obj\n${o}\nendobj\n`;
        return offset;
    });
    out += `xref\n0 ${objects.length + 1}\n0000000000 65535 f \n` + offsets.map(o => String(o).padStart(10, '0') + ' 00000 n \n').join('')
        + `trailer\n<< /Size ${objects.length + 1} /Root 1 0 R >>\nstartxref\n${out.length}\n%%EOF\n`;
    return Buffer.from(out, 'latin1');
}

// a blank white grayscale PNG of w x h pixels
function png(w, h) {
    const crc = bytes => {
        let c = ~0;
        for (const b of bytes) {
            c ^= b;
            for (let k = 0; k < 8; k++) c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
        }
        return ~c >>> 0;
    };
    const chunk = (type, data) => {
        const body = Buffer.concat([Buffer.from(type), data]), head = Buffer.alloc(4), tail = Buffer.alloc(4);
        head.writeUInt32BE(data.length);
        tail.writeUInt32BE(crc(body));
        return Buffer.concat([head, body, tail]);
    };
    const header = Buffer.alloc(13);
    header.writeUInt32BE(w, 0);
    header.writeUInt32BE(h, 4);
    header[8] = 8; // bit depth; colour type 0 (gray)
    const row = Buffer.alloc(1 + w, 255);
    row[0] = 0;
    return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', header),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(h).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

async function handle(body) {
    let data;
    try {
        data = JSON.parse(new URLSearchParams(body).get('jsondata'));
    } catch (e) {
        throw fail(400, 'jsondata is not JSON');
    }
    if (data && data.status === 'isok') return [200, 'text/plain', 'OK'];
    if (!data || (!data.HTMLSOURCE && !data.URLSOURCE)) throw fail(400, 'neither HTMLSOURCE nor URLSOURCE');
    const page = data.HTMLSOURCE || await load(data.URLSOURCE);
    if (data.waitFor && !has(page, data.waitFor)) {
        await new Promise(resolve => setTimeout(resolve, data.maxWaitingTimeForCondition));
        throw fail(408, `${data.waitFor} did not appear`);
    }
    if (data.jsexecution) {
        const result = runJS(data.jsexecution);
        if (!data.outType) return [200, 'text/plain', result];
    }
    const type = (data.outType || path.extname(data.filename || '').slice(1)).toLowerCase();
    let bytes, contentType = 'application/octet-stream';
    if (type === 'html') {
        bytes = Buffer.from(page);
        contentType = 'text/html';
    } else if (type === 'pdf') {
        bytes = pdf(text(page), data.pdfConfig || {});
    } else if (/^(png|jpe?g|gif)$/.test(type)) {
        const clip = data.clipRectObject;
        bytes = clip ? png(Math.round(clip.width), Math.round(clip.height)) : png(data.viewPortWidth || 400, 300);
    } else {
        throw fail(500, `unknown output type '${type}'`);
    }
    if (String(data.isBase64) === 'true') return [200, 'text/plain', bytes.toString('base64')];
    return [200, contentType, bytes];
}

http.createServer((req, res) => {
    let body = '';
    req.on('data', chunk => body += chunk).on('end', () => handle(body)
        .catch(e => [e.status || 500, 'text/plain', String(e.message)])
        .then(([status, contentType, content]) => res.writeHead(status, { 'Content-Type': contentType }).end(content)));
}).listen(Number(args.port), '127.0.0.1', () => console.log(`ExportLib stand-in ready on port ${args.port}`));
