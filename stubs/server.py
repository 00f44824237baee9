#!/usr/bin/env python3
"""Stand-in for the servers the app calls (rankings, news, news search, feedback, readability,
lucky page, articles and images), answered from a news data file. The app reaches it through
stubs/hosts, which maps each server's name to this machine; stubs/start runs it.

Data: a JSON array of {locale, category, keyword, ttl, nurl, url?, publisher, date, text}.
"""
import argparse
import html
import http.client
import json
import ssl
import struct
import threading
import zlib
from collections import Counter
from datetime import datetime, timedelta
from html.parser import HTMLParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, quote, unquote, urlsplit
from urllib.request import urlopen

DATE_FORMAT = '%Y-%m-%d %H:%M'
SPANS = {'d': 1, 'w': 7, 'm': 30}
NON_PARSABLE = 'Non-parsable content.'
HERE = Path(__file__).resolve().parent
OWN_HOSTS = {name for line in (HERE / 'hosts').read_text().splitlines() for name in line.split()[1:]}


def when(item):
    return datetime.strptime(item['date'], DATE_FORMAT)


class Store:
    def __init__(self, path):
        self.items = json.loads(Path(path).read_text(encoding='utf-8'))
        self.end = max(when(item) for item in self.items)
        self.posted = []
        self.lock = threading.Lock()

    def ranking(self, locale, category, rank_type, place=None):
        """Keywords by their item count in the window; change is the rank before less the rank now."""
        span = timedelta(days=SPANS.get(rank_type, 1))

        def ranks(start, stop):
            counts = Counter(item['keyword'] for item in self.items
                             if item['locale'] == locale and start < when(item) <= stop
                             and (place in item['ttl'] + item['text'] if place else item['category'] == category))
            return {keyword: i + 1 for i, keyword in enumerate(sorted(counts, key=lambda k: (-counts[k], k)))}

        now = ranks(self.end - span, self.end)
        before = ranks(self.end - 2 * span, self.end - span)
        result = []
        for keyword in now:
            entry = {'name': keyword}
            images = [item for item in self.news(locale, keyword) if item.get('url')]
            if images:
                entry['imgUrl'] = images[0]['url']
            if keyword in before:
                entry['change'] = before[keyword] - now[keyword]
            result.append(entry)
        return result

    def news(self, locale, keyword, images_first=False):
        """The locale's items for the keyword, with those posted back, newest first."""
        with self.lock:
            found = [item for item in self.items + self.posted
                     if item['locale'] == locale and item['keyword'] == keyword]
        seen = set()
        found = [item for item in found if not (item['nurl'] in seen or seen.add(item['nurl']))]
        found.sort(key=lambda item: item.get('date', ''), reverse=True)
        if images_first:
            found.sort(key=lambda item: not item.get('url'))
        return found

    def search(self, query):
        query = query.lower()
        found = [item for item in self.items
                 if item['keyword'].lower() == query or query in item['ttl'].lower()]
        return sorted(found, key=when, reverse=True)

    def post(self, keyword, locale, news):
        with self.lock:
            self.posted.extend(dict(item, keyword=keyword, locale=locale) for item in news if 'nurl' in item)

    def article(self, url):
        return next((item for item in self.items if item['nurl'] == url), None)


class Paragraphs(HTMLParser):
    """Keeps what the page's p elements hold, with their br elements."""

    def __init__(self):
        super().__init__()
        self.depth = 0
        self.parts = []

    def handle_starttag(self, tag, attrs):
        if tag == 'p':
            self.depth += 1
            self.parts.append('<p>')
        elif tag == 'br':
            self.parts.append('<br/>')

    def handle_endtag(self, tag):
        if tag == 'p' and self.depth:
            self.depth -= 1
            self.parts.append('</p>')

    def handle_data(self, data):
        if self.depth:
            self.parts.append(html.escape(data))


def fetch(url):
    """Fetches a page; the names in stubs/hosts are this server's own."""
    parts = urlsplit(url)
    if parts.hostname in OWN_HOSTS:
        connection = http.client.HTTPConnection('127.0.0.1', 80, timeout=10)
        connection.request('GET', parts.path + ('?' + parts.query if parts.query else ''),
                           headers={'Host': parts.hostname})
        response = connection.getresponse()
        body = response.read()
        if response.status != 200:
            raise OSError('status %d' % response.status)
        return body.decode('utf-8', 'replace')
    with urlopen(url, timeout=10) as response:
        return response.read().decode('utf-8', 'replace')


def readable(url):
    try:
        parser = Paragraphs()
        parser.feed(fetch(url))
        content = ''.join(parser.parts)
    except (OSError, ValueError):
        content = ''
    return content if content.replace('<p>', '').replace('</p>', '') else NON_PARSABLE


def png(seed):
    """A plain solid image, its colour taken from its name."""
    rgb = bytes((zlib.crc32(seed.encode()) >> shift) & 0xFF | 0x40 for shift in (0, 8, 16))
    width, height = 96, 64
    raw = (b'\0' + rgb * width) * height

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    store = None

    def send(self, body, kind='application/json; charset=utf-8', status=200):
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body, ensure_ascii=False)).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        host = (self.headers.get('Host') or '').split(':')[0]
        parts = urlsplit(self.path)
        query = {key: values[0] for key, values in parse_qs(parts.query).items()}
        route = (host, parts.path)
        store = self.store
        if route == ('api.newsrank.example', '/1/keywords'):
            self.send(store.ranking(query.get('locale'), query.get('cl'), query.get('rt'), query.get('q')))
        elif route in (('api.newsrank.example', '/1/news'), ('api.newsfeed.example', '/1/news')):
            news = store.news(query.get('locale'), query.get('q'), query.get('fsi') == 'true')
            fields = ('ttl', 'nurl', 'url', 'publisher', 'date')
            self.send({'results': [{key: item[key] for key in fields if item.get(key)} for item in news]})
        elif route == ('ajax.googleapis.com', '/ajax/services/search/news'):
            start, size = int(query.get('start', 1)), int(query.get('rsz', 4))
            results = []
            for item in store.search(query.get('q', ''))[start - 1:start - 1 + size]:
                result = {'GsearchResultClass': 'GnewsSearch', 'titleNoFormatting': html.escape(item['ttl']),
                          'unescapedUrl': item['nurl'], 'url': quote(item['nurl'], safe=''),
                          'publisher': item['publisher']}
                if item.get('url'):
                    result['image'] = {'url': item['url']}
                results.append(result)
            self.send({'responseData': {'results': results}, 'responseStatus': 200})
        elif route == ('news.example', '/metroNews/index.jsp'):
            self.send({'content': readable(query.get('news', ''))})
        elif route == ('api.news.example', '/1/extract'):
            self.send({'extracted': {'content': readable(query.get('url', ''))}})
        elif host == 'lucky.newsrank.example' and parts.path.count('/') == 3:
            locale, keyword = [unquote(part) for part in parts.path.split('/') if part]
            rows = ''.join('<li><a href="%s">%s</a> %s</li>' % (html.escape(item['nurl']), html.escape(item['ttl']),
                                                               html.escape(item['publisher']))
                           for item in store.news(locale, keyword))
            self.send('<html><body><h1>%s</h1><ul>%s</ul></body></html>' % (html.escape(keyword), rows),
                      'text/html; charset=utf-8')
        elif host == 'img.newsrank.example':
            self.send(png(parts.path), 'image/png')
        elif item := store.article('http://%s%s' % (host, parts.path)):
            body = ''.join('<p>%s</p>' % html.escape(line) for line in item['text'].splitlines() if line)
            self.send('<html><head><title>%s</title></head><body><h1>%s</h1><div>%s, %s</div>%s</body></html>'
                      % (html.escape(item['ttl']), html.escape(item['ttl']), html.escape(item['publisher']),
                         item['date'], body), 'text/html; charset=utf-8')
        else:
            self.send({'error': 'not found'}, status=404)

    def do_POST(self):
        host = (self.headers.get('Host') or '').split(':')[0]
        length = int(self.headers.get('Content-Length') or 0)
        form = {key: values[0] for key, values in parse_qs(self.rfile.read(length).decode('utf-8')).items()}
        if (host, urlsplit(self.path).path) == ('widget-service.example', '/cloud_util/Feedback.jsp'):
            self.store.post(form.get('q'), form.get('locale'), json.loads(form.get('json', '[]')))
            self.send({'stored': True})
        else:
            self.send({'error': 'not found'}, status=404)


def main():
    arguments = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    arguments.add_argument('--data', default=str(HERE / 'news.json'))
    arguments.add_argument('--cert', required=True)
    arguments.add_argument('--key', required=True)
    arguments.add_argument('--bind', default='127.0.0.1')
    options = arguments.parse_args()
    Handler.store = Store(options.data)
    plain = ThreadingHTTPServer((options.bind, 80), Handler)
    secure = ThreadingHTTPServer((options.bind, 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(options.cert, options.key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    plain.serve_forever()


if __name__ == '__main__':
    main()
