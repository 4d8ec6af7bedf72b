#!/usr/bin/env python3
"""Usage: python3 .ci/compile-check.py [--show PREFIX ...] [--pom]
Run inside a checkout (worktree) after `mvn -q -B generate-sources` has made target/classes (AAR classes)
and target/generated-sources/r. Compiles every .java file under src/main/java and stubs with javac
(classes of the Kotlin files from target/classes if mvn compiled them), drops files with errors until
the rest compiles (fixed point), then prints: how many compile, the excluded files, and the errors of
the files under each --show PREFIX (first round in which they failed). Output classes go to a
private temp dir. --pom rewrites pom.xml's <excludes> to the excluded set."""
import subprocess, re, os, sys, tempfile, glob
args=sys.argv[1:]
shows=[args[i+1] for i,a in enumerate(args) if a=='--show']
top=subprocess.run(['git','rev-parse','--show-toplevel'],capture_output=True,text=True).stdout.strip()
os.chdir(top)
cpf='target/cp.txt'
if not os.path.exists(cpf):
    subprocess.run(['mvn','-q','-B','-o','dependency:build-classpath','-Dmdep.outputFile='+cpf],capture_output=True)
cp=open(cpf).read().strip()+':target/classes'
files=sorted(glob.glob('src/main/java/**/*.java',recursive=True)+glob.glob('stubs/**/*.java',recursive=True))
gen=glob.glob('target/generated-sources/r/**/*.java',recursive=True)
out=tempfile.mkdtemp(prefix='cc')
excluded={}
for it in range(40):
    inc=[f for f in files if f not in excluded]
    lst=os.path.join(out,'srcs.txt'); open(lst,'w').write('\n'.join(inc+gen))
    r=subprocess.run(['javac','-nowarn','-encoding','UTF-8','-Xmaxerrs','100000','-proc:none','-d',os.path.join(out,'c'),'-cp',cp,'@'+lst],capture_output=True,text=True)
    blocks=re.split(r'(?m)^(?=\S+\.java:\d+: error)',r.stderr)
    bad={}
    for b in blocks:
        m=re.match(r'(\S+?\.java):\d+: error',b)
        if m: bad.setdefault(m.group(1),[]).append(b.rstrip())
    if r.returncode==0 or not bad:
        if r.returncode!=0: print(r.stderr[-3000:])
        break
    for f,errs in bad.items(): excluded[f]=(it,errs)
print('compiles: %d of %d files; excluded: %d'%(len(files)-len(excluded),len(files),len(excluded)))
for f in sorted(excluded):
    if any(f.startswith(p) or f.startswith('src/main/java/'+p) for p in shows):
        it,errs=excluded[f]
        print('==== %s (round %d, %d errors)'%(f,it,len(errs)))
        for e in errs[:60]: print(e)
    elif not shows: print('excluded:',f)
if '--pom' in args:
    pom=open('pom.xml').read()
    ex=sorted(f.split('/',3)[3] if f.startswith('src/main/java/') else f.split('/',1)[1] for f in excluded)
    new='\n'.join('            <exclude>%s</exclude>'%e for e in ex)
    pom=re.sub(r'(<excludes>\n)(.*?)(\n\s*</excludes>)',lambda m:m.group(1)+new+m.group(3),pom,flags=re.S)
    open('pom.xml','w').write(pom); print('pom.xml excludes rewritten')
