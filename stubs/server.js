// Stand-in for the signage server, which commands screens and can't be had here.
// It registers screens, serves the files of a media folder and relays operator messages to
// every connected screen's WebSocket. Usage: node server.js PORT MEDIA_DIR
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const port = Number(process.argv[2] || 8090);
const mediaDir = path.resolve(process.argv[3] || path.join(__dirname, 'media'));
const base = `http://127.0.0.1:${port}`;

function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
  });
}

function reply(res, status, body, type = 'application/json') {
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

const server = http.createServer(async (req, res) => {
  const body = await readBody(req);
  console.log(`${req.method} ${req.url}${body ? ' ' + body : ''}`);
  const url = new URL(req.url, base);
  if (req.method === 'POST' && url.pathname === '/api/screens/init') {
    let screen;
    try { screen = JSON.parse(body); } catch (e) { return reply(res, 400, '{"success":false}'); }
    // Each serial number gets a code of its own, the same every time it registers.
    const code = crypto.createHash('sha1').update(String(screen.serial_number)).digest('hex').slice(0, 6).toUpperCase();
    return reply(res, 200, JSON.stringify({
      success: true, code, websocket_ip: '127.0.0.1', websocket_port: String(port),
      library_image_path: `${base}/media`, library_video_path: `${base}/media`,
    }));
  }
  if (req.method === 'POST' && url.pathname === '/send') {
    let sent = 0;
    sockets.clients.forEach((ws) => { ws.send(body); sent++; });
    return reply(res, 200, JSON.stringify({ sent }));
  }
  if (req.method === 'GET' && url.pathname.startsWith('/media/')) {
    const file = path.resolve(mediaDir, decodeURIComponent(url.pathname.slice('/media/'.length)));
    if (file.startsWith(mediaDir + path.sep) && fs.existsSync(file) && fs.statSync(file).isFile()) {
      res.writeHead(200, { 'Content-Length': fs.statSync(file).size });
      return fs.createReadStream(file).pipe(res);
    }
  }
  reply(res, 404, '{"success":false}');
});

const sockets = new WebSocketServer({ server });
sockets.on('connection', (ws) => {
  console.log('screen connected');
  ws.on('message', (data) => console.log(`screen says ${data}`));
  ws.on('close', () => console.log('screen disconnected'));
});

server.listen(port, '127.0.0.1', () => console.log(`stand-in server on ${base}, media from ${mediaDir}`));
