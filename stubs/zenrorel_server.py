#!/usr/bin/env python3
"""Stand-in for the Zenrorel cloud, which can't be had here: a small HTTP server on 127.0.0.1 that
serves the calls MyCloud makes, from a JSON file of users, their keys and the feeds.

    python3 stubs/zenrorel_server.py <port> <data.json>

GET  /v2/keys                                       HTTP Basic credentials -> the user's keys
GET  /v2/feeds/<id>                                 X-ApiKey granting the feed -> the feed
POST /v2/feeds/<id>/datastreams/<stream>/datapoints X-ApiKey granting the feed -> the stream's
                                                    current_value becomes the last posted value
Posted values live in memory only; the data file is not written.
"""
import base64
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

FEED = re.compile(r'^/v2/feeds/(\d+)$')
DATAPOINTS = re.compile(r'^/v2/feeds/(\d+)/datastreams/([^/]+)/datapoints$')


class Handler(BaseHTTPRequestHandler):
    data = {}

    def answer(self, status, body):
        payload = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def user(self):
        auth = self.headers.get('Authorization', '')
        if not auth.startswith('Basic '):
            return None
        try:
            username, _, password = base64.b64decode(auth[6:]).decode().partition(':')
        except ValueError:
            return None
        return next((u for u in self.data['users']
                     if u['username'] == username and u['password'] == password), None)

    def feed(self, feed_id):
        """The feed when the request's X-ApiKey grants it, else an error status."""
        api_key = self.headers.get('X-ApiKey')
        granted = any(key['api_key'] == api_key and
                      any(resource.get('feed_id') == feed_id
                          for permission in key.get('permissions', [])
                          for resource in permission.get('resources', []))
                      for user in self.data['users'] for key in user['keys'])
        if not granted:
            return 403 if api_key else 401
        return self.data['feeds'].get(str(feed_id), 404)

    def do_GET(self):
        path = self.path.split('?')[0]
        if path == '/v2/keys':
            user = self.user()
            if user is None:
                return self.answer(401, {'title': 'Unauthorized', 'errors': 'Invalid credentials'})
            return self.answer(200, {'keys': user['keys']})
        match = FEED.match(path)
        if not match:
            return self.answer(404, {'title': 'Not found'})
        feed = self.feed(int(match.group(1)))
        if isinstance(feed, int):
            return self.answer(feed, {'title': 'Not allowed', 'errors': 'The key does not grant this feed'})
        return self.answer(200, dict(feed, id=int(match.group(1))))

    def do_POST(self):
        match = DATAPOINTS.match(self.path.split('?')[0])
        if not match:
            return self.answer(404, {'title': 'Not found'})
        feed = self.feed(int(match.group(1)))
        if isinstance(feed, int):
            return self.answer(feed, {'title': 'Not allowed', 'errors': 'The key does not grant this feed'})
        stream_id = unquote(match.group(2))
        stream = next((s for s in feed.get('datastreams', []) if s['id'] == stream_id), None)
        if stream is None:
            return self.answer(404, {'title': 'Not found', 'errors': 'No datastream ' + stream_id})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
            value = body['datapoints'][-1]['value']
        except (ValueError, KeyError, IndexError, TypeError):
            return self.answer(422, {'title': 'Unprocessable', 'errors': 'Expected datapoints with a value'})
        stream['current_value'] = str(value)
        stream['at'] = body['datapoints'][-1].get('at')
        return self.answer(200, {})


if __name__ == '__main__':
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    with open(sys.argv[2]) as f:
        Handler.data = json.load(f)
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print('Zenrorel stand-in on http://127.0.0.1:%d' % server.server_port, flush=True)
    server.serve_forever()
