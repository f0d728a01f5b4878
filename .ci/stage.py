#!/usr/bin/env python3
"""Finds the files that compile now and writes the rest into pom.xml's staging list.

Run from the project's root: python3 .ci/stage.py. It compiles src/main/java, stubs/ and the
generated R with javac and no source path, drops each file that has an error or refers to a
dropped class, and repeats until what is left compiles.
"""
import os, re, subprocess, sys, tempfile

ROOT = os.getcwd()
BUILD = '/tmp/b-stage'
SRC = 'src/main/java'
ALWAYS_OUT = re.compile(r'^com/youdao/corp/R(\.\d+)?\.java$')


def run(cmd, **kw):
    return subprocess.run(cmd, capture_output=True, text=True, **kw)


def prepare():
    r = run(['mvn', '-o', '-q', '-B', 'generate-sources', 'dependency:build-classpath',
             '-Dmdep.outputFile=' + BUILD + '/cp.txt', '-Dbuild.dir=' + BUILD])
    if r.returncode:
        sys.exit(r.stdout + r.stderr)
    return open(BUILD + '/cp.txt').read().strip() + ':' + BUILD + '/classes'


def sources():
    files = {}
    for base in (SRC, 'stubs', BUILD + '/generated-sources/r'):
        for d, _, names in os.walk(base):
            for n in names:
                if n.endswith('.java'):
                    rel = os.path.relpath(os.path.join(d, n), base)
                    if base == SRC and ALWAYS_OUT.match(rel):
                        continue
                    files[os.path.join(d, n)] = rel
    return files


def info(path):
    text = open(path, encoding='utf-8', errors='replace').read()
    pkg = re.search(r'^\s*package\s+([\w.]+)\s*;', text, re.M)
    pkg = pkg.group(1) if pkg else ''
    imports = re.findall(r'^\s*import\s+(?:static\s+)?([\w.]+(?:\.\*)?)\s*;', text, re.M)
    body = re.sub(r'//[^\n]*|/\*.*?\*/|"(?:\\.|[^"\\])*"', ' ', text, flags=re.S)
    return pkg, imports, set(re.findall(r'[A-Za-z_]\w*', body))


def refers(meta, dropped):
    """Whether a file (pkg, imports, tokens) names one of the dropped classes (pkg, name)."""
    pkg, imports, tokens = meta
    for dpkg, name in dropped:
        if name not in tokens:
            continue
        if dpkg == pkg or dpkg + '.' + name in imports or dpkg + '.*' in imports:
            return True
        if any(i.startswith(dpkg + '.' + name + '.') for i in imports):
            return True
    return False


def stage_tests(cp, classes):
    """The test files that don't compile against what is kept, and those that refer to them."""
    tests = {}
    for d, _, names in os.walk('src/test/java'):
        tests.update({os.path.join(d, n): os.path.relpath(os.path.join(d, n), 'src/test/java') for n in names if n.endswith('.java')})
    keep = set(tests)
    cp += ':' + classes + ':src/test/resources'
    while keep:
        out = tempfile.mkdtemp()
        r = run(['javac', '-nowarn', '-source', '8', '-target', '8', '-encoding', 'UTF-8', '-Xmaxerrs', '100000',
                 '-implicit:none', '-sourcepath', '', '-cp', cp, '-d', out] + sorted(keep))
        bad = {os.path.normpath(m) for m in re.findall(r'^(\S+\.java):\d+: error', r.stdout + r.stderr, re.M)} & keep
        if r.returncode == 0 or not bad:
            break
        keep -= bad
    return sorted(rel for f, rel in tests.items() if f not in keep)


def block(pom, name, lines):
    """pom with the lines between the markers <!-- name:begin --> and <!-- name:end --> replaced."""
    begin, end = '<!-- %s:begin -->' % name, '<!-- %s:end -->' % name
    return re.sub(re.escape(begin) + '.*?' + re.escape(end), lambda m: begin + '\n' + lines + '                ' + end, pom, flags=re.S)


def main():
    cp = prepare()
    files = sources()
    meta = {f: info(f) for f in files}
    keep = set(files)
    out = tempfile.mkdtemp()
    while True:
        argfile = os.path.join(out, 'files.txt')
        open(argfile, 'w').write('\n'.join(sorted(keep)))
        classes = tempfile.mkdtemp()
        r = run(['javac', '-nowarn', '-source', '8', '-target', '8', '-encoding', 'UTF-8',
                 '-Xmaxerrs', '100000', '-implicit:none', '-sourcepath', '', '-cp', cp,
                 '-d', classes, '@' + argfile])
        bad = {os.path.normpath(m) for m in re.findall(r'^(\S+\.java):\d+: error', r.stdout + r.stderr, re.M)}
        bad &= keep
        if r.returncode == 0 or not bad:
            if r.returncode:
                sys.exit(r.stdout[-3000:] + r.stderr[-3000:])
            break
        dropped = set()
        while bad:
            keep -= bad
            dropped |= {(meta[f][0], os.path.basename(f)[:-5]) for f in bad}
            bad = {f for f in keep if refers(meta[f], dropped)}
        print('%d files compile so far' % len(keep), file=sys.stderr)
    tests = stage_tests(cp, classes)
    staged = sorted(rel for f, rel in files.items() if f.startswith(SRC) and f not in keep)
    stub_bad = sorted(f for f in files if f.startswith('stubs') and f not in keep)
    pom = open('pom.xml').read()
    lines = ''.join('                <exclude>%s</exclude>\n' % s for s in staged + [files[f] for f in stub_bad])
    pom = block(pom, 'staged', lines)
    lines = ''.join('                <testExclude>%s</testExclude>\n' % s for s in tests)
    pom = block(pom, 'staged-tests', lines)
    open('pom.xml', 'w').write(pom)
    n = sum(1 for f in files if f.startswith(SRC))
    print('%d of %d files compile; %d staged' % (n - len(staged), n, len(staged)))


main()
